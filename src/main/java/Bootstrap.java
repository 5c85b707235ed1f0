/*
 * Runs a tree of menu screens held in flat arrays: buildTree fills the node and item tables,
 * handleInput moves the selection and picks the next node and command on each frame, and drawMenu,
 * drawRows and drawPanel paint the current node inside the framed box from drawBox. Each node owns
 * a contiguous range of itemOrder. Each item carries four fields: a value handed to drawSlotIcon,
 * a hide flag A, a target node in flag B and a command number in flag C that runAction carries
 * out. initLayout must run before the first updateState. buildTree must fill the tree before any
 * input or drawing, because every node id stays -1 until then. When the new node has a different
 * type, updateState closes the box and opens it again; the drawing code reads prevNode and
 * prevChild, which handleInput records at the end of each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bootstrap {
    /**
     * Node table indexed by node id. Type 0 uses the small bottom panel, types 1 and 2 the tall
     * box and type 3 the mid box; types 1 and 3 add stat rows, and type 2 shows scrolling text.
     * childStart and childCount give the node's range in itemOrder.
     */
    public static final byte[] nodeTypes       = new byte[27];
    public static final byte[] childStart      = new byte[27];
    public static final byte[] childCount      = new byte[27];
    /**
     * Item table indexed by creation order, with room for 100 items. Flag A non-zero hides an item
     * from navigation, flag B is the node to open on select (-1 for none) and flag C the runAction
     * command (-1 for none). itemOrder lists item indices grouped by node, so position
     * childStart[n] + k is the k-th child of node n.
     */
    public static final short[] itemValues     = new short[100];
    public static final byte[] itemFlagsA      = new byte[100];
    public static final byte[] itemFlagsB      = new byte[100];
    public static final byte[] itemFlagsC      = new byte[100];
    public static final byte[] itemOrder       = new byte[100];
    /**
     * Animation phase read by updateState. It starts at 1, opening, with stateTicks 0, so the
     * first box grows in from zero height.
     */
    public static int   state          = 1;
    /**
     * Frames since the current phase began. handleInput increments it after each update, and a
     * phase ends once it passes 4.
     */
    private static int   stateTicks    = 0;
    /**
     * nodeCount is the next id addNode hands out and itemCount the next free item slot; buildTree
     * resets both before refilling.
     */
    private static int   nodeCount     = 0;
    private static int   itemCount     = 0;
    private static int   orderCount    = 0;
    /**
     * When true, stepping past either end of a node's list continues from the other end; when
     * false the cursor stays where it is.
     */
    public static boolean wrapAround   = true;
    public static boolean showArrows   = true;
    public static int     lineHeight;
    public static int     textOffset;
    public static int    cellSize;
    public static int    panelWidth;
    public static int    smallHeight;
    public static int   panelY;
    public static int    baseY;
    public static int   baseWidth;
    public static int   baseHeight;
    public static int    midY;
    public static int    midWidth;
    public static int    midHeight;
    public static int    innerHeight;
    public static int linesPerPage;
    public static int   halfGap;
    public static int     barWidth;
    /**
     * Number of bands drawGradient uses for the box fill.
     */
    public static int           gradientSteps = 8;
    /**
     * Sampled by drawBox at row plus frameCount and halved, so the side tiles of each row shift
     * sideways as frames pass.
     */
    private static final byte[] waveTable = {0, 1, 1, 2, 3, 4, 4, 5, 5, 4, 4, 3, 2, 1, 1, 0};
    /**
     * Six colors that drawColorBar rotates across the selection bar.
     */
    public static final int[] stripeColors = {
        0xFFE2C3, 0xF9D1A7, 0xEEC394, 0xDDA972, 0xEEC394, 0xF9D1A7};
    public static int    menuWidth;
    public static int    menuHeight;
    public static int           boxX;
    public static int            unit;
    public static int          iconX;
    public static int         valueX;
    /**
     * rowY gives the y of each of the four stat rows relative to the translated menu box. rowType
     * chooses how drawRows renders each row, with -1 meaning an empty row.
     */
    public static int[]        rowY     = new int[4];
    public static int[]        rowType  = new int[4];
    /**
     * Source rectangles in images[34] for the four achievement marks. drawRows rewrites entries 2
     * and 3 for the current variant, and the change stays in place for later frames.
     */
    public static int[]        iconU    = {103, 141,  83,  47};
    public static int[]        iconV    = {  0,  0,    0,   0};
    public static int[]        iconW     = { 18,  17,  20,  18};
    public static int[]        iconH    = { 23,  23,  23,  23};
    /**
     * Per-row mark state that drawRows clears and refills on each call before drawing the
     * achievement strip.
     */
    public static boolean[]    rowChecked = new boolean[4];
    /**
     * These copy at class initialization, when panelY, panelWidth and smallHeight are still 0.
     * updateState rewrites all four on every call.
     */
    public static int boxCenterX = MainCanvas.centerX;
    public static int    boxCenterY = panelY;
    public static int      boxW = panelWidth;
    public static int    boxH = smallHeight;
    /**
     * Text id that TextListBox loads for type 2 nodes. The text commands in runAction set it, and
     * the scroll keys reload it.
     */
    public static int   panelTextId = 0;
    /**
     * curNode is the node shown, and curChild is the selected position within that node, not an
     * item index.
     */
    public static int   curNode   = 0;
    public static int  curChild  = 0;
    /**
     * Target chosen by the last select or back key; -1 means stay. pendingCommand holds a
     * runAction number that handleInput retries on each call until runAction returns true.
     */
    public static int   nextNode = curNode;
    public static int pendingCommand = -1;
    /**
     * Copied at the end of handleInput, so drawMenu and drawRows see the node and position as they
     * stood after the last input step.
     */
    public static int     prevChild = curChild;
    public static int     prevNode = curNode;
    /**
     * Node ids. All of them are -1 until buildTree assigns them in creation order.
     */
    public static int  languageNode   = -1;
    public static int   soundPromptNode   = -1;
    public static int   mainRoot   = -1;
    public static int   exitNode   = -1;
    public static int    pauseMenuNode   = -1;
    public static int    checkA = 0, checkB = 0; // must match for the "000*" cheat toggle
    public static int    storyNode = -1;
    public static int storyLevelsNode = -1;
    public static int   storyResetNode   = -1;
    public static int  campaignNode  = -1;
    public static int   campaignNewNode   = -1;
    public static int campaignResetNode = -1;
    public static int duelNode = -1;
    public static int survivalNode = -1;
    public static int   aboutNode   = -1;
    public static int  creditsNode  = -1;
    public static int  helpNode = -1;
    public static int    quitConfirmNode  = -1;
    public static int    helpTopicNode = -1;
    public static int     levelListNode = -1;
    public static int     rankNode = -1;
    public static int     rankListNode = -1;
    public static int     tipNode = -1;
    public static int     tipListNode = -1;
    public static int    quitNode  = -1;
    public static int    confirmNode = -1;
    public static int    resumeNode = -1;

    /**
     * Derives the layout from the screen size and must run before the first updateState. For a 240
     * x 320 screen: cellSize 10, smallHeight 80, panelY 257, baseHeight 274, innerHeight 224,
     * linesPerPage 22, unit 29, rowY 36, 65, 94 and 123, panelWidth 180, baseWidth 192, boxX 65,
     * midY 220 and midHeight 140.
     */
    public final  static void initLayout() {
        lineHeight  = 10;
        textOffset    = 4;
        cellSize   = MainCanvas.screenHeight / 32;
        // baseWidth, panelWidth and midWidth are box widths; baseHeight, smallHeight and midHeight
        // are box heights.
        panelWidth    = MainCanvas.screenWidth - MainCanvas.screenWidth / 4;
        smallHeight       = MainCanvas.screenHeight / 4;
        // Places the small panel's center above the bottom by one cell, 13 pixels and half the
        // panel height, which leaves room for the 13-pixel cap that drawBox adds below the box.
        panelY       = MainCanvas.screenHeight - Bootstrap.cellSize - 13 - Bootstrap.smallHeight / 2;
        baseY         = MainCanvas.centerY;
        baseWidth       = Bootstrap.panelWidth + 12;
        // Leaves one cell plus 13 pixels at the top and at the bottom, so the caps drawBox draws
        // above and below the tall box stay on screen.
        baseHeight      = MainCanvas.screenHeight - Bootstrap.cellSize * 2 - 26;
        // innerHeight is the tall box minus five lines, and linesPerPage is how many 10-pixel text
        // lines fit in it.
        innerHeight    = Bootstrap.baseHeight - 5 * Bootstrap.lineHeight;
        linesPerPage = Bootstrap.innerHeight / 10;
        midY          = MainCanvas.screenHeight / 2 + MainCanvas.screenHeight / 4 - cellSize * 2;
        midWidth      = Bootstrap.panelWidth;
        midHeight     = MainCanvas.screenHeight / 2 - cellSize * 2;
        Bootstrap.unit           = MainCanvas.screenHeight / 11;
        // halfGap is the distance from panelY to each dashed rule that drawMenu draws above and
        // below the three visible items.
        Bootstrap.halfGap          = Bootstrap.lineHeight * 4 / 2;
        Bootstrap.barWidth        = 150;
        Bootstrap.menuWidth       = 110;
        Bootstrap.menuHeight      = 129;
        Bootstrap.boxX            = (MainCanvas.screenWidth - Bootstrap.menuWidth) / 2;
        // iconX and valueX are x positions inside the menu box, since drawRows translates by boxX.
        // For a menuWidth of 110 they are 45 and 90.
        Bootstrap.iconX           = Bootstrap.menuWidth / 2 - 10;
        Bootstrap.valueX          = Bootstrap.menuWidth - 20;
        // Rows are one unit apart, each offset by a quarter unit; rowY[3] plus half a unit is
        // where drawRows starts the achievement strip.
        Bootstrap.rowY[0]         = (Bootstrap.unit / 4 + Bootstrap.unit);
        Bootstrap.rowY[1]         = (Bootstrap.unit / 4 + Bootstrap.unit * 2);
        Bootstrap.rowY[2]         = (Bootstrap.unit / 4 + Bootstrap.unit * 3);
        Bootstrap.rowY[3]         = (Bootstrap.unit / 4 + Bootstrap.unit * 4);
        Bootstrap.curNode          = 0;
    }

    /**
     * Restarting the counts makes addNode hand out ids from 0 again. The old array entries stay
     * until they are overwritten.
     */
    private final static void resetNodeCounts() {
        nodeCount       = 0;
        orderCount    = 0;
    }

    private final static void resetItemCount() {
        itemCount     = 0;
    }

    /**
     * Creates an empty node of the given type and returns its id, which is its creation index. A
     * 28th node would overrun the 27-slot arrays and throw.
     */
    private final static int addNode(int nodeType) {
        nodeTypes[nodeCount]       = (byte)nodeType;
        childStart[nodeCount]  = 0;
        childCount[nodeCount]      = 0;
        return nodeCount++;
    }

    /**
     * Adds an item with flag A 0, which keeps it reachable by nextChild and previousChild.
     */
    private final static void addSimpleItem(int value, int flagB, int flagC) {
        addItem(value, 0, flagB, flagC);
    }

    /**
     * Stores the fields in the next free slot and appends the item to curNode's child list, so
     * callers must set curNode first. The casts keep only the low 16 or 8 bits of each value.
     */
    private final static void addItem(int value, int flagA, int flagB, int flagC) {
        itemValues[itemCount] = (short)value;
        itemFlagsA[itemCount]  = (byte)flagA;
        itemFlagsB[itemCount]  = (byte)flagB;
        itemFlagsC[itemCount]  = (byte)flagC;
        insertChild(itemCount, curNode);
        itemCount++;
    }

    // Appends the item to the node's child range and shifts the ranges of the nodes behind it.
    private final static int insertChild(int item, int node) {
        // Example: a node starting at 5 with 3 children gets pos 8, and every other node whose
        // range starts at 8 or later moves up by one.
        int pos = childStart[node] + childCount[node];
        for (int k = orderCount; k > pos; k--)
            itemOrder[k] = itemOrder[k - 1];
        // Empty nodes created later also start at the current end. They move too, so each one
        // keeps starting after all filled ranges.
        for (int other = 0; other < nodeCount; other++)
            if (childStart[other] >= pos && other != node)
                childStart[other]++;

        // pos is an absolute index into itemOrder; addItem ignores the return value.
        itemOrder[pos] = (byte)item;
        childCount[node]++;
        return pos;
    }

    // Items with a non-zero flag A are skipped while moving through a node.
    private final static int nextChild(int node, int child) {
        // Example: three children with flags A 0, 1, 0. From child 0 the result is 2, and from
        // child 2 it wraps to 0. With wrapAround on, the loop ends only at an item whose flag A is
        // zero, so a node needs at least one such item.
        int next = child;
        do {
            next++;
            if (next >= childCount[node]) {
                if (!wrapAround)
                    return child;

                next -= childCount[node];
            }
        } while (getItemFlagA(node, next) != 0);
        return next;
    }

    /**
     * Mirror of nextChild. It steps backwards and wraps to the last child when wrapAround is on;
     * otherwise it returns the starting child unchanged once it would go below 0.
     */
    private final static int previousChild(int node, int child) {
        int prev = child;
        do {
            if (--prev < 0) {
                if (!wrapAround)
                    return child;

                prev += childCount[node];
            }
        } while (getItemFlagA(node, prev) != 0);
        return prev;
    }

    /**
     * Each accessor maps a node-relative position to an item through itemOrder. Callers must pass
     * a position below childCount[node], because nothing here checks it.
     */
    private final static int getItemValue(int node, int child) {
        return itemValues[itemOrder[childStart[node] + child]];
    }

    private final static int getItemFlagB(int node, int child) {
        return itemFlagsB[itemOrder[childStart[node] + child]];
    }

    private final static int getItemFlagC(int node, int child) {
        return itemFlagsC[itemOrder[childStart[node] + child]];
    }

    private final static int getItemFlagA(int node, int child) {
        return itemFlagsA[itemOrder[childStart[node] + child]];
    }

    /**
     * Setters write to the shared item slot, so a change lasts until buildTree runs again.
     */
    private final static void setItemValue(int node, int child, int value) {
        itemValues[itemOrder[childStart[node] + child]] = (short)value;
    }

    private final static void setItemFlagB(int node, int child, int value) {
        itemFlagsB[itemOrder[childStart[node] + child]] = (byte)value;
    }

    private final static void setItemFlagC(int node, int child, int value) {
        itemFlagsC[itemOrder[childStart[node] + child]] = (byte)value;
    }

    private final static void setItemFlagA(int node, int child, int value) {
        itemFlagsA[itemOrder[childStart[node] + child]] = (byte)value;
    }

    // state: 0 idle, 1 opening, 2 closing, 3 closed and ready to switch node
    public final static void updateState() {
        // A new node is taken only while idle. With the same type the switch is immediate; with a
        // different type the box first closes.
        if (nextNode != -1 && nextNode != Bootstrap.curNode && state == 0) {
            if (Bootstrap.nodeTypes[Bootstrap.curNode] != Bootstrap.nodeTypes[nextNode]) {
                Bootstrap.state = 2;
                stateTicks = 0;
            } else {
                // The cursor placement below steps back once and then forward once from a start
                // position, which lands on the first visible item at or after that position.
                // Example: levelDone with nextFreeSlot 4 starts from 3, steps back to 2 and
                // forward to 3.
                Bootstrap.curNode  = nextNode;
                // 5 and 8 are storyLevelsNode and campaignNewNode in the numbering buildTree gives, so
                // reordering its addNode calls changes what these match. Here the cursor lands
                // near the last unlocked slot or the last level instead of the top.
                if (nextNode == 5 && GameUtil.levelDone)
                    Bootstrap.curChild = Bootstrap.nextChild(Bootstrap.curNode, Bootstrap.previousChild(Bootstrap.curNode, GameUtil.nextFreeSlot - 1));
                else if (nextNode == 8 && GameUtil.needsRefresh)
                    Bootstrap.curChild = Bootstrap.nextChild(Bootstrap.curNode, Bootstrap.previousChild(Bootstrap.curNode, GameUtil.lastLevel - 1));
                else
                    Bootstrap.curChild = Bootstrap.nextChild(Bootstrap.curNode, Bootstrap.previousChild(Bootstrap.curNode, 0));
            }
        }
        // State 3 is reached either after closing or from enterNode. The node switches here, the
        // opening animation begins, and with wrapAround on the cursor lands on the first visible
        // child.
        if (Bootstrap.state == 3) {
            Bootstrap.state    = 1;
            stateTicks = 0;
            Bootstrap.curNode  = nextNode;
            Bootstrap.curChild = Bootstrap.nextChild(Bootstrap.curNode, Bootstrap.previousChild(Bootstrap.curNode, 0));
        }
        // The full-size box for the current type is recomputed on every call, so the animation
        // below always scales from the full size rather than from last frame's size.
        int isTall = Bootstrap.nodeTypes[Bootstrap.curNode] == 1 || Bootstrap.nodeTypes[Bootstrap.curNode] == 2 ? 1 : 0;
        if (Bootstrap.nodeTypes[Bootstrap.curNode] != 3) {
            Bootstrap.boxCenterX = MainCanvas.centerX;
            Bootstrap.boxCenterY = isTall != 0 ? Bootstrap.baseY : Bootstrap.panelY;
            Bootstrap.boxW = isTall != 0 ? Bootstrap.baseWidth : Bootstrap.panelWidth;
            Bootstrap.boxH = isTall != 0 ? Bootstrap.baseHeight : Bootstrap.smallHeight;
        } else {
            Bootstrap.boxCenterX = MainCanvas.centerX;
            Bootstrap.boxCenterY = Bootstrap.midY;
            Bootstrap.boxW = Bootstrap.midWidth;
            Bootstrap.boxH = Bootstrap.midHeight;
        }
        // Closing: the height falls by a quarter of the full height per tick, and the center
        // slides toward panelY. Example: smallHeight 80 at tick 2 gives 80 - 20 * 2 = 40.
        if (Bootstrap.state == 2) {
            Bootstrap.boxH    -= (Bootstrap.boxH / 4 * stateTicks);
            Bootstrap.boxCenterY += (Bootstrap.panelY - Bootstrap.boxCenterY) / 4 * stateTicks;
        } else if (Bootstrap.state == 1) {
            // Opening grows from zero: the height is a quarter of full per tick and the center
            // starts at panelY, so the box reaches full size at tick 4.
            Bootstrap.boxH    = Bootstrap.boxH / 4 * stateTicks;
            Bootstrap.boxCenterY = Bootstrap.panelY - (Bootstrap.panelY - Bootstrap.boxCenterY) / 4 * stateTicks;
        }
        // After tick 4 the phase ends. Snapping to exact values removes rounding from the quarter
        // steps, and a closed box becomes state 3, which the next call turns into a node switch.
        if (Bootstrap.state == 2 && stateTicks > 4) {
            Bootstrap.state    = 3;
            stateTicks = 0;
            Bootstrap.boxH    = 0;
            Bootstrap.boxCenterY = Bootstrap.panelY;
        } else if (Bootstrap.state == 1 && stateTicks > 4) {
            Bootstrap.state  = 0;
            stateTicks = 0;
            // Types 0 to 2 snap only height and center, since boxW was already set from the type
            // above.
            if (Bootstrap.nodeTypes[Bootstrap.curNode] != 3) {
                Bootstrap.boxH    = Bootstrap.nodeTypes[Bootstrap.curNode] == 0 ? Bootstrap.smallHeight   : Bootstrap.baseHeight;
                Bootstrap.boxCenterY = Bootstrap.nodeTypes[Bootstrap.curNode] == 0 ? Bootstrap.panelY  : Bootstrap.baseY;
            } else {
                Bootstrap.boxCenterX = MainCanvas.centerX;
                Bootstrap.boxCenterY = Bootstrap.midY;
                Bootstrap.boxW = Bootstrap.midWidth;
                Bootstrap.boxH = Bootstrap.midHeight;
            }
        }
        // Keys are dropped while the box animates, so a press during an animation has no effect.
        if (Bootstrap.state != 0)
            MainCanvas.keyState = 0;
    }

    public final static void handleInput() {
        // updateState runs first so that, during an animation, its clearing of keyState blocks all
        // the key handling below.
        updateState();
        // In type 2 nodes the step keys scroll the text and reload it for panelTextId. Elsewhere
        // they move the selection past hidden items.
        if ((MainCanvas.keyState & 8) != 0) {
            if (Bootstrap.nodeTypes[Bootstrap.curNode] == 2) {
                TextListBox.scrollUp();
                TextListBox.loadLines(panelTextId, baseWidth);
            } else {
                Bootstrap.curChild = Bootstrap.previousChild(Bootstrap.curNode, Bootstrap.curChild);
            }
        } else if ((MainCanvas.keyState & 0x200) != 0) {
            if (Bootstrap.nodeTypes[Bootstrap.curNode] == 2) {
                TextListBox.scrollDown();
                TextListBox.loadLines(panelTextId, baseWidth);
            } else {
                Bootstrap.curChild = Bootstrap.nextChild(Bootstrap.curNode, Bootstrap.curChild);
            }
        } else if ((MainCanvas.keyState & 0x40) != 0 || (MainCanvas.keyState & 0x2000) != 0) {
            if (Bootstrap.nodeTypes[Bootstrap.curNode] != 2) {
                // Select takes the item's target node and command. A target of -1 leaves nextNode
                // at -1, which updateState ignores, so only the command runs.
                nextNode    = Bootstrap.getItemFlagB(Bootstrap.curNode, Bootstrap.curChild);
                pendingCommand = Bootstrap.getItemFlagC(Bootstrap.curNode, Bootstrap.curChild);
                // Entering soundPromptNode while a stored default exists applies that default
                // right away.
                Bootstrap.applyDefaultSound(nextNode);
                if (nextNode == resumeNode) {
                }
            }
        } else if ((MainCanvas.keyState & 0x4000) != 0) {
            // Back goes to the parent from resolveNode. When the last frame was on pauseMenuNode, it
            // also queues command 19.
            if( prevNode == pauseMenuNode)
                pendingCommand = 19;
            // When leaving languageNode, resolveNode can also drop langImages.
            nextNode = Bootstrap.resolveNode(curNode);
        }
        // Each key press is handled on one call only.
        MainCanvas.keyState = 0;
        // A command that returns false, such as one waiting for the close animation, stays pending
        // and runs again on the next call.
        if (pendingCommand != -1 && Bootstrap.runAction(pendingCommand))
            pendingCommand = -1;
        // Runs on every call, so items that game state or a rebuild changed are patched back to
        // match the current state.
        updateNodeFlags();
        // Counting after updateState means the first update of a new phase sees tick 0.
        stateTicks++;
        prevChild = Bootstrap.curChild;
        prevNode  = Bootstrap.curNode;
    }

    public final static void drawMenu(Graphics graphics) {
        // Top of the three-row list. With lineHeight 10 and textOffset 4, the rows are drawn at
        // panelY - 11, panelY - 1 and panelY + 9.
        int top  = Bootstrap.panelY - Bootstrap.lineHeight * 3 / 2;
        byte count = Bootstrap.childCount[Bootstrap.curNode];
        int first;
        // first is the list position shown in the top row: one above the cursor, or two above when
        // the cursor is on the last item, and never below 0. Example: 5 children and curChild 4
        // give first 2, so the bar is on row 2; curChild 0 gives first 0 and the bar on row 0.
        if ((first = Bootstrap.curChild == count - 1 ? Bootstrap.curChild - 2 : Bootstrap.curChild - 1) < 0)
            first = 0;
        // The frame is drawn in every state, but the contents appear only once the box is idle.
        Bootstrap.drawBox(graphics, Bootstrap.boxCenterX, Bootstrap.boxCenterY, Bootstrap.boxW, Bootstrap.boxH);
        if (Bootstrap.state != 0)
            return;
        if (Bootstrap.nodeTypes[Bootstrap.curNode] == 1 || Bootstrap.nodeTypes[Bootstrap.curNode] == 3)
            Bootstrap.drawRows(graphics);
        if (Bootstrap.nodeTypes[Bootstrap.curNode] == 2) {
            // about, credits, quit, resume and confirm pass x = centerX and style 1; other text
            // nodes pass the box's left edge and style 0.
            if (prevNode != aboutNode && prevNode != creditsNode && prevNode != quitNode && prevNode != resumeNode && prevNode != confirmNode) 
                Bootstrap.drawPanel(graphics, Bootstrap.panelTextId, MainCanvas.centerX - Bootstrap.baseWidth / 2, Bootstrap.baseY - Bootstrap.innerHeight / 2, Bootstrap.baseWidth, Bootstrap.linesPerPage, 0);
            else
                Bootstrap.drawPanel(graphics, Bootstrap.panelTextId, MainCanvas.centerX, Bootstrap.baseY - Bootstrap.innerHeight / 2, Bootstrap.baseWidth, Bootstrap.linesPerPage, 1);
            // Soft key set 2 is always drawn, and set 1 is added on the quit, resume and confirm
            // nodes.
            GameFlow.renderSoftKeys(graphics, 2);
            if( prevNode == quitNode || prevNode == resumeNode || prevNode == confirmNode)
                GameFlow.renderSoftKeys(graphics, 1);

            return;
        }
        Bootstrap.drawColorBar(graphics, top, Bootstrap.curChild - first);
        Bootstrap.drawDashes(graphics,  MainCanvas.centerX - Bootstrap.barWidth / 2,  MainCanvas.centerX + Bootstrap.barWidth / 2, Bootstrap.panelY - Bootstrap.halfGap);
        Bootstrap.drawDashes(graphics, MainCanvas.centerX - Bootstrap.barWidth / 2,  MainCanvas.centerX + Bootstrap.barWidth / 2, Bootstrap.panelY + Bootstrap.halfGap);
        if (Bootstrap.curChild > 1 && count > 3 || !showArrows)
            GameUtil.drawImageClipped(graphics, GameAssets.images[3],  MainCanvas.centerX - 6, Bootstrap.panelY - Bootstrap.halfGap - 3, 0, 72, 12, 5);
        if (Bootstrap.curChild < count - 2 && count > 3 || !showArrows) 
            GameUtil.drawImageClipped(graphics, GameAssets.images[3], MainCanvas.centerX - 6, Bootstrap.panelY + Bootstrap.halfGap - 1, 12, 72, 12, 5);
        // Top-row item, found by walking over hidden items. With no hidden items in between, it
        // matches first, so the cursor item sits on the row the bar marks.
        int item = Bootstrap.curChild == 0 ? Bootstrap.curChild : Bootstrap.previousChild(Bootstrap.curNode, Bootstrap.curChild);
        if (Bootstrap.curChild == count - 1 && count >= 3)
            item = Bootstrap.previousChild(Bootstrap.curNode, item);
        // Nodes with fewer than three children show all of them; each following item comes from
        // nextChild.
        byte visible = count < 3 ? count : 3;
        for (int k = 0; k < visible; k++) {
            GameUtil.drawSlotIcon(Bootstrap.getItemValue(Bootstrap.curNode, item), MainCanvas.centerX, top + k * Bootstrap.lineHeight + Bootstrap.textOffset, 1, 8, 1, graphics);
            item = Bootstrap.nextChild(Bootstrap.curNode, item);
        }

        // Soft key set 3 is shown unless currentLanguage is 127 or the last frame was on
        // soundPromptNode.
        if (GameAssets.currentLanguage != 127 && prevNode != soundPromptNode)
            GameFlow.renderSoftKeys(graphics, 3);
        else
            GameFlow.renderSoftKeys(graphics, 1);
    }

    /**
     * Draws the framed box centered on (centerX, centerY): a gradient fill, three border shades
     * along the top and bottom, 16-pixel side tiles, and tiled caps above and below, all taken
     * from images[3].
     */
    public final static void drawBox(Graphics graphics, int centerX, int centerY, int width, int height) {
        // The clip is reset to the whole screen because earlier drawing, such as drawColorBar, may
        // leave a narrower one.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int left = centerX - width / 2;
        int top  = centerY - height / 2;
        GameUtil.drawGradient(graphics, left, top, width + 4, height, 0xC6996C, 0xEDB982, Bootstrap.gradientSteps, true);
        graphics.setColor(0x562509);
        graphics.drawLine(left, top, left + width, top);
        graphics.drawLine(left, top + height - 1, left + width, top + height - 1);
        graphics.setColor(0xA75811);
        graphics.drawLine(left, top + 1, left + width, top + 1);
        graphics.drawLine(left, top + height - 2, left + width, top + height - 2);
        graphics.setColor(0xC18143);
        graphics.drawLine(left, top + 2, left + width, top + 2);
        graphics.drawLine(left, top + height - 3, left + width, top + height - 3);
        int wobble = 0;
        Image image = GameAssets.images[3];
        // One tile pair per 16 pixels of height, plus one. A height of 0, as at the end of
        // closing, draws no side tiles. Example: height 80 gives rows 0 to 5.
        for (int row = 0; row <= height / 16 && height > 0; row++) {
            if (row % 1 == 0)
                wobble = waveTable[(row + GameFlow.frameCount) % waveTable.length] / 2;
            int lx    = left - 16 + wobble;
            int ly    = top + row * 16;
            // Source y 13 is the top tile and 29 the repeating tile. A tile that would reach past
            // the bottom is pinned to end at the bottom edge and uses the end tile at 45.
            int srcY = row == 0 ? 13 : 29;
            if (ly + 16 >= top + height) {
                ly = top + height - 16;
                srcY   = 45;
            }
            // A box shorter than one tile keeps the tile at its top edge instead.
            if (height < 16)
                ly = top;
            GameUtil.drawImageClipped(graphics, image, lx, ly, 0, srcY, 16, 16);
            // The right tile sits width + 12 to the right of the left one and reuses the same
            // wobble, so both sides move together.
            int rx = lx + (width + 16 - 4);
            int rsrcY = row == 0 ? 13 : 29;
            if (ly + 16 >= top + height) {
                ly = top + height - 16;
                rsrcY   = 45;
            }
            if (height < 16)
                ly = top;
            GameUtil.drawImageClipped(graphics, image, rx, ly, 16, rsrcY, 16, 16);
        }
        // The caps span 32 pixels more than the box: an 11-pixel left end, span / 8 - 1 middle
        // pieces of 8 pixels, and an 11-pixel right end placed from the right side. Example: width
        // 180 gives span 212 and 25 middle pieces.
        int span = width + 32;
        int capX   = left - (span - width) / 2;
        int capY   = top - 13;
        GameUtil.drawImageClipped(graphics, image, capX, capY, 2, 0, 11, 13);
        // The bottom cap is height + 13 below the top cap, so it starts at the box's bottom edge.
        GameUtil.drawImageClipped(graphics, image, capX, capY + height + 13, 2, 0, 11, 13);
        for (int k = 0; k < span / 8 - 1; k++) {
            capX   += 8;
            GameUtil.drawImageClipped(graphics, image, capX, capY, 13, 0, 8, 13);
            GameUtil.drawImageClipped(graphics, image, capX, capY + height + 13, 13, 0, 8, 13);
        }
        int rightX = left + width - 11 + (span - width) / 2;
        GameUtil.drawImageClipped(graphics, image, rightX, capY, 21, 0, 11, 13);
        GameUtil.drawImageClipped(graphics, image, rightX, capY + height + 13, 21, 0, 11, 13);
    }

    /**
     * Draws text lines between two dashed rules: the upper rule 12 pixels above y and the lower
     * one just below rows lines of 10 pixels. Example: rows 22 puts the lower rule at y + 226.
     */
    public final static void drawPanel(Graphics graphics, int action, int x, int y, int width, int rows, int style) {
        Bootstrap.drawDashes(graphics, MainCanvas.centerX - Bootstrap.barWidth / 2, MainCanvas.centerX + Bootstrap.barWidth / 2, y - 10 - 2);
        Bootstrap.drawDashes(graphics, MainCanvas.centerX - Bootstrap.barWidth / 2, MainCanvas.centerX + Bootstrap.barWidth / 2, y + 5 + 1 + rows * 10);
        TextListBox.drawLines(graphics, x, y + 5, width, rows, 8, style);
    }

    public final static void drawColorBar(Graphics graphics, int top, int row) {
        // The bar is 150 pixels wide and centered. It lies row times lineHeight below top, so it
        // sits behind the selected item.
        int originX = MainCanvas.centerX - 75;
        int cursorX  = originX;
        int barY  = top + row * Bootstrap.lineHeight;
        graphics.setClip(cursorX, barY, 150, 12);
        // Six stripes of 150 / 6 = 25 pixels. The color index advances every two frames and pairs
        // neighbouring stripes. Example: at frameCount 0, stripes 0 to 5 use colors 0, 0, 1, 1, 2
        // and 2.
        for (int k = 0; k < Bootstrap.stripeColors.length; k++) {
            int colorIndex = (k + GameFlow.frameCount) / 2 % Bootstrap.stripeColors.length;
            graphics.setColor(Bootstrap.stripeColors[colorIndex]);
            graphics.fillRect(cursorX, barY, 150 / Bootstrap.stripeColors.length, 12);
            cursorX += 150 / Bootstrap.stripeColors.length;
        }
        // Both side arrows come from row 67 of images[3], one just left of the bar and one near
        // its right end, each 3 pixels below the bar's top.
        int leftEdge = originX - 8;
        int arrowY = barY + 3;
        GameUtil.drawImageClipped(graphics, GameAssets.images[3], leftEdge - 2, arrowY, 0, 67, 16, 5);
        GameUtil.drawImageClipped(graphics, GameAssets.images[3], leftEdge + 150 + 2, arrowY, 16, 67, 16, 5);
    }

    /**
     * Tiles an 11-pixel dash strip from x1 up to x2. The first piece uses source x 0, middle
     * pieces use 11, and the last is pinned to end at x2 with source x 21. Example: 45 to 195
     * draws pieces at 45, 56 and so on up to 177, then the end piece at 184.
     */
    public final static void drawDashes(Graphics graphics, int x1, int x2, int y) {
        // y is the center of the strip, since the strip is 3 pixels tall.
        int dashY = y - 1;
        for (int dx = x1; dx < x2; dx += 11) {
            int srcX = dx == x1 ? 0 : 11;
            if (dx >= x2 - 11) {
                dx  = x2 - 11;
                srcX = 21;
            }
            GameUtil.drawImageClipped(graphics, GameAssets.images[3], dx, dashY, srcX, 64, 11, 3);
        }
    }

    /**
     * Entering soundPromptNode when a default sound setting exists applies it at once: command 2 when it
     * is on, 3 when it is off.
     */
    public final static void applyDefaultSound(int node) {
        if (node == soundPromptNode && GMIDlet.hasDefaultSound) {
            if (GMIDlet.defaultSound)
                runAction(2);
            else
                runAction(3);
        }
    }

    /**
     * Jumps to a node without the closing animation: state 3 makes the next updateState switch to
     * it and play only the opening.
     */
    public final static void enterNode(int node) {
        applyDefaultSound(node);
        Bootstrap.state    = 3;
        stateTicks = 0;
        nextNode      = node;
    }

    /**
     * Lets a command wait for the close animation. The first call starts closing and returns
     * false, later calls keep returning false until updateState reaches state 3, and then a call
     * returns true. A call made during opening restarts closing at tick 0.
     */
    public final static boolean requestTransition() {
        if(Bootstrap.state == 3)
           return true; 
        if (Bootstrap.state != 2) {
           Bootstrap.state    = 2;
           stateTicks = 0;
       }
        return false;
    }

    /**
     * Returns false only while a transition is still pending, so handleInput keeps the command and
     * calls again on the next frame. Unknown command numbers do nothing and return true.
     */
    public final static boolean runAction(int action) {
        switch (action) {
        case 1:
            // The cursor position in languageNode is passed to loadText; those items were added in
            // languageCodes order.
            GameAssets.loadText(Bootstrap.curChild);
            GameAssets.loadLanguages();
            BitmapFont.loadFont();
            GameAssets.langImages = null;
            GameUtil.saveString(GameUtil.serializeState(false));
            // With curChild equal to currentLanguage, this walks positions 0 to
            // languageCodes.length - 1 of languageNode and points each at mainRoot.
            if( GameAssets.currentLanguage != 127)
                for( int i = 0; i < GameAssets.languageCodes.length; i++)
                    Bootstrap.setItemFlagB(Bootstrap.languageNode, Bootstrap.curChild - GameAssets.currentLanguage + i, Bootstrap.mainRoot);
            break;
        case 2:
            // Music restarts through updateMusic except while screenState is 5.
            GameUtil.soundEnabled = true;
            if(GameFlow.screenState != 5)
                GameUtil.updateMusic();
            break;
        case 3:
            GMIDlet.stopSound();
            GameUtil.currentMusic = 0xFF;
            GameUtil.soundEnabled = false;
            System.gc();
            break;
        // Commands 4 to 8, 11, 13, 14, 19 and 20 first wait for requestTransition, so their
        // effects run only once the box has closed.
        case 4:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.stopRequested = true;
            break;
        case 5:
            if (!Bootstrap.requestTransition())
                return false;
            TileMap.useTestMap = false;
            GameFlow.levelIndex     = 1;
            GameFlow.subLevelIndex    = 1;
            GameFlow.gameMode  = 0;
            GameFlow.nextScreenState = 13;
            StageResult.resetStats();
            StageResult.moves = 0;
            break;
        case 6:
            if (!Bootstrap.requestTransition())
                return false;
            TileMap.useTestMap = false;
            // storyLevelsNode position k holds level k + 1. Example: curChild 4 starts level 5.
            GameFlow.levelIndex     = Bootstrap.curChild + 1;
            GameFlow.subLevelIndex    = 1;
            GameFlow.gameMode  = 0;
            GameFlow.nextScreenState = 13;
            StageResult.resetStats();
            StageResult.moves = 0;
            break;
        case 7:
            if (!Bootstrap.requestTransition())
                return false;
            GameUtil.levelDone    = false;
            GameUtil.nextFreeSlot  = 0;
            // Clears the per-level records for all 21 story levels, matching the 21 level items in
            // storyLevelsNode.
            for (int i = 0; i < 21; i++) {
                GameUtil.bestScores[i]    = 0;
                GameUtil.bestPercents[i]  = 0;
                GameUtil.maxCombos[i]     = 0;
                GameUtil.starred[i]        = false;
                GameUtil.hidden[i]        = false;
                GameUtil.completed[i]     = false;
                GameUtil.bonus[i]       = false;
            }
            GameUtil.saveString(GameUtil.serializeState(false));
            updateNodeFlags();
            // Rebuilds with the language lists, restores every flag to its build default and
            // leaves curNode at quitConfirmNode. handleInput calls updateNodeFlags after runAction, which
            // reapplies the current state.
            buildTree(true);
            GameFlow.nextScreenState     = 9;
            GameFlow.gameMode      = 0;
            StageResult.resetStats();
            StageResult.moves = 0;
            GameFlow.levelIndex         = 1;
            GameFlow.subLevelIndex        = 1;
            GameFlow.nextScreenState     = 13;
            TileMap.loaded    = false;
            break;
        // Resets campaign progress, saves and rebuilds, then falls through into command 8 to start
        // campaign mode 3 at level 1. While requestTransition returns false, each later call
        // repeats the reset and the rebuild before trying again.
        case 12:
             GameUtil.needsRefresh = false;
             GameUtil.lastLevel = 0;
             GameUtil.totalScore = 0;
             GameUtil.saveString(GameUtil.serializeState(false));
             updateNodeFlags();
             buildTree(true);
        // Command 8 starts campaign mode 3 at level 1; command 11 below continues from lastLevel.
        case 8:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.nextScreenState     = 13;
            GameFlow.gameMode      = 3;
            GameFlow.levelIndex         = 1;
            break;

        case 11:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.nextScreenState     = 13;
            GameFlow.gameMode      = 3;

            GameFlow.levelIndex         = GameUtil.lastLevel;
            break;

        // Command 13 comes from the duel items and 14 from the survival items. Both start mode 2
        // or 4 at level curChild + 1.
        case 13:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.nextScreenState     = 13;
            GameFlow.gameMode      = 2;

            GameFlow.levelIndex         = Bootstrap.curChild + 1;
            break;

        case 14:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.nextScreenState     = 13;
            GameFlow.gameMode      = 4;

            GameFlow.levelIndex         = Bootstrap.curChild + 1;
            break;

        case 15:
            TextListBox.reset();
            // panelTextId keeps the text id so the scroll keys in handleInput can reload the
            // same text.
            Bootstrap.panelTextId   = 311;
            TextListBox.lines = null;
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;

        // Command 16 belongs to the aboutNode item and 17 to the creditsNode item in mainRoot.
        case 16:
            Bootstrap.panelTextId   = 65;
            TextListBox.reset();
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;

        case 17:
            Bootstrap.panelTextId   = 63;
            TextListBox.reset();
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;

        case 18:
            // Command 18 comes from the seven help items at positions 0 to 6, so the text ids run
            // from 76 to 82.
            int index = Bootstrap.curChild;
            // A curChild of -1 gives panelTextId 82, and position k otherwise gives 76 + k.
            if (index == -1)
                index = 6;
            Bootstrap.panelTextId   = 76 + index;
            TextListBox.reset();
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;

        // Command 19 comes from the pause menu's first item or from the back key on pauseMenuNode.
        // It returns to the screen saved in prevScreenState.
        case 19:
            if (!Bootstrap.requestTransition())
                return false;
            GameUtil.updateMusic();
            GameFlow.nextScreenState = GameFlow.prevScreenState;
            break;

        // Command 20 comes from confirming in quitConfirmNode and sends the flow to screen 1.
        case 20:
            if (!Bootstrap.requestTransition())
                return false;
            GameFlow.demoFinished = false;
            GameFlow.nextScreenState = 1;
            System.out.println("score reset");
            break;

        // Command 22 comes from the language item in mainRoot.
        case 22:
            GameAssets.loadLanguageImages();
            break;

        // Commands 25 and 26 both load text id -16; 26 also clears the lines first.
        case 25:
            Bootstrap.panelTextId   = -16;
            TextListBox.reset();
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;

        case 26:
            TextListBox.reset();
            Bootstrap.panelTextId   = -16;
            TextListBox.lines = null;
            TextListBox.loadLines(Bootstrap.panelTextId, Bootstrap.baseWidth);
            break;
        }
        // Commands that need no transition always count as done.
        return true;
    }

    /**
     * Rebuilds the whole tree from empty. Node ids follow creation order: languageNode 0, soundPromptNode 1,
     * mainRoot 2, exitNode 3, storyNode 4, storyLevelsNode 5, campaignNewNode 8, and so on. The literal
     * node numbers elsewhere rely on this order. With lists, 75 + languageCodes.length items are
     * added, so at most 25 languages fit the 100 slots. The nodes use 25 of 27 slots.
     */
    public final static void buildTree(boolean includeLists) {
        // Both counters restart, so the arrays are refilled in place from index 0.
        Bootstrap.resetNodeCounts();
        Bootstrap.resetItemCount();
        Bootstrap.languageNode             = Bootstrap.addNode(0);
        Bootstrap.soundPromptNode              = Bootstrap.addNode(0);
        Bootstrap.mainRoot              = Bootstrap.addNode(0);
        Bootstrap.exitNode             = Bootstrap.addNode(0);
        Bootstrap.storyNode            = Bootstrap.addNode(1);
        Bootstrap.storyLevelsNode        = Bootstrap.addNode(1);
        Bootstrap.storyResetNode             = Bootstrap.addNode(1);
        Bootstrap.campaignNode        = Bootstrap.addNode(1);
        Bootstrap.campaignNewNode            = Bootstrap.addNode(1);
        Bootstrap.campaignResetNode        = Bootstrap.addNode(1);
        Bootstrap.duelNode        = Bootstrap.addNode(1);
        Bootstrap.survivalNode        = Bootstrap.addNode(1);
        Bootstrap.aboutNode            = Bootstrap.addNode(2);
        Bootstrap.creditsNode           = Bootstrap.addNode(2);
        Bootstrap.helpNode           = Bootstrap.addNode(3);
        Bootstrap.pauseMenuNode             = Bootstrap.addNode(0);
        Bootstrap.quitConfirmNode            = Bootstrap.addNode(0);
        Bootstrap.helpTopicNode           = Bootstrap.addNode(2);
        Bootstrap.levelListNode       = Bootstrap.addNode(2);
        Bootstrap.rankNode            = Bootstrap.addNode(2);
        Bootstrap.rankListNode        = Bootstrap.addNode(2);
        Bootstrap.tipNode              = Bootstrap.addNode(2);
        Bootstrap.tipListNode          = Bootstrap.addNode(2);
        Bootstrap.resumeNode         = Bootstrap.addNode(2);
        Bootstrap.confirmNode        = Bootstrap.addNode(2);
        if (includeLists) {
            // Language items lead to soundPromptNode while currentLanguage is 127, and to mainRoot
            // otherwise. Their values are -1, -2 and so on, for drawSlotIcon.
            int listNode = Bootstrap.mainRoot;
            if(GameAssets.currentLanguage == 127)
                listNode = Bootstrap.soundPromptNode;
            GameAssets.loadLanguageImages();
            // addItem always attaches to curNode, so each group starts by setting it. The method
            // leaves curNode at quitConfirmNode.
            Bootstrap.curNode = Bootstrap.languageNode;
            for(int i = 0; i < GameAssets.languageCodes.length; i++)
                Bootstrap.addSimpleItem(-i-1, listNode, 1);
        }
        if (includeLists) {
            // Both items lead to mainRoot: value 5 runs command 3 and value 6 runs command 2.
            Bootstrap.curNode = Bootstrap.soundPromptNode;
            Bootstrap.addSimpleItem(5, Bootstrap.mainRoot, 3);
            Bootstrap.addSimpleItem(6, Bootstrap.mainRoot, 2);
        }
        // Positions in mainRoot matter, because updateNodeFlags patches positions 0, 1, 3, 4 and 6
        // by number; inserting or reordering items here shifts what it changes. Position 0 starts
        // a story game with command 5.
        Bootstrap.curNode = Bootstrap.mainRoot;
        Bootstrap.addSimpleItem(7, -1, 5);
        // 1 is soundPromptNode in creation order, but updateNodeFlags replaces this target on every
        // frame.
        if(!GameFlow.demoMode)
            Bootstrap.addSimpleItem(8, Bootstrap.campaignNewNode, -1);
        else
            Bootstrap.addSimpleItem(8, 1, -1);
        // Position 2 stays hidden, since updateNodeFlags never clears its flag A.
        Bootstrap.addItem(17, 1, Bootstrap.quitNode, 21);
        // Positions 3 and 4 open survivalNode and duelNode. They start hidden until
        // updateNodeFlags sees tier1Reached and tier2Reached.
        if(!GameFlow.demoMode){
            Bootstrap.addItem(10, 1, Bootstrap.survivalNode, -1);
            Bootstrap.addItem(9, 1, Bootstrap.duelNode, -1);
        } else {
            Bootstrap.addItem(10, 1, Bootstrap.survivalNode, -1);
            Bootstrap.addItem(9, 1, Bootstrap.duelNode, -1);
        }
        // Position 5 is hidden and has no target or command. Position 6 is the sound toggle that
        // updateNodeFlags rewrites.
        Bootstrap.addItem(310, 1, -1, -1);
        Bootstrap.addSimpleItem(6, -1, 2);
        // The language entry at position 7 is shown only when more than one language exists.
        if(GameAssets.languageCodes.length > 1)
            Bootstrap.addItem(309, 0, Bootstrap.languageNode, 22);
        else
            Bootstrap.addItem(309, 1, Bootstrap.languageNode, 22);
        // Positions 8 to 12 are help, a hidden quit item, credits with command 17, about with
        // command 16, and exit.
        Bootstrap.addSimpleItem(12, Bootstrap.helpNode, -1);
        Bootstrap.addItem(17, 1, Bootstrap.quitNode, 21);
        Bootstrap.addSimpleItem(14, Bootstrap.creditsNode, 17);
        Bootstrap.addSimpleItem(15, Bootstrap.aboutNode, 16);        
        Bootstrap.addSimpleItem(16, Bootstrap.exitNode, -1);        
        // exitNode holds a back item and an item running command 4, which sets stopRequested after
        // the box closes.
        Bootstrap.curNode = Bootstrap.exitNode;
        // Back items take their target from resolveNode, so selecting them leads where the back
        // key does.
        Bootstrap.addSimpleItem(18, Bootstrap.resolveNode(Bootstrap.exitNode), -1);
        Bootstrap.addSimpleItem(19, -1, 4);
        Bootstrap.curNode  = Bootstrap.storyNode;
        Bootstrap.addSimpleItem(20, Bootstrap.storyLevelsNode, -1);
        Bootstrap.addSimpleItem(21, Bootstrap.storyResetNode, -1);
        Bootstrap.addSimpleItem(18, Bootstrap.resolveNode(Bootstrap.storyNode), -1);
        Bootstrap.curNode  = Bootstrap.storyLevelsNode;
        // 21 hidden level items at positions 0 to 20 with values 41 to 61, all running command 6.
        // updateNodeFlags shows the first nextFreeSlot of them once levelDone is set.
        for (int i = 0; i < 21; i++)
            Bootstrap.addItem(41 + i, 1, -1, 6);
        Bootstrap.addSimpleItem(62, Bootstrap.resolveNode(Bootstrap.storyLevelsNode), -1);
        Bootstrap.curNode  = Bootstrap.storyResetNode;
        Bootstrap.addSimpleItem(27, Bootstrap.resolveNode(Bootstrap.storyResetNode), -1);
        // The second item confirms the story reset with command 7.
        Bootstrap.addSimpleItem(28, -1, 7);
        Bootstrap.curNode = Bootstrap.campaignNode;
        // Position 0 continues the campaign with command 11, and position 1 opens
        // campaignResetNode.
        Bootstrap.addSimpleItem(20, -1, 11);
        Bootstrap.addSimpleItem(21, Bootstrap.campaignResetNode, -1);
        Bootstrap.addSimpleItem(18, Bootstrap.resolveNode(Bootstrap.campaignNode), -1);
        Bootstrap.curNode = Bootstrap.campaignNewNode;
        // A single start item running command 8, followed by back.
        Bootstrap.addSimpleItem(21, -1, 8);
        Bootstrap.addSimpleItem(18, Bootstrap.resolveNode(Bootstrap.campaignNode), -1);
        Bootstrap.curNode    = Bootstrap.campaignResetNode;
        Bootstrap.addSimpleItem(27, Bootstrap.resolveNode(Bootstrap.campaignResetNode), -1);
        // Confirming runs command 12, which resets the campaign and then starts it.
        Bootstrap.addSimpleItem(28, Bootstrap.campaignNewNode, 12);
        Bootstrap.curNode = Bootstrap.duelNode;
        // Six duel items with values 30 to 35, each running command 13, so position k starts level
        // k + 1; position 6 is back.
        for (int i = 0; i < 6; i++)
            Bootstrap.addSimpleItem(30 + i, -1, 13);
        Bootstrap.addSimpleItem(62, Bootstrap.resolveNode(Bootstrap.duelNode), -1);
        Bootstrap.curNode  = Bootstrap.survivalNode;
        // Three survival items with values 37 to 39 running command 14; position 3 is back.
        for (int i = 0; i < 3; i++)
            Bootstrap.addSimpleItem(37 + i, -1, 14);
        Bootstrap.addSimpleItem(62, Bootstrap.resolveNode(Bootstrap.survivalNode), -1);
        Bootstrap.curNode  = Bootstrap.helpNode;
        // Seven help topics, each opening helpTopicNode and running command 18.
        Bootstrap.addSimpleItem(68, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(69, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(70, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(71, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(72, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(73, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(74, Bootstrap.helpTopicNode, 18);
        Bootstrap.addSimpleItem(62, Bootstrap.resolveNode(Bootstrap.helpNode), -1);
        // Position 0 resumes with command 19, position 1 is the sound toggle patched by
        // updateNodeFlags, and position 2 opens quitConfirmNode.
        Bootstrap.curNode    = Bootstrap.pauseMenuNode;
        Bootstrap.addSimpleItem(121, -1, 19);
        Bootstrap.addSimpleItem(6, -1, 2);
        Bootstrap.addSimpleItem(123, Bootstrap.quitConfirmNode, -1);
        Bootstrap.curNode = Bootstrap.quitConfirmNode;
        Bootstrap.addSimpleItem(27, Bootstrap.resolveNode(Bootstrap.quitConfirmNode), -1);
        // Confirming the quit goes to mainRoot and runs command 20.
        Bootstrap.addSimpleItem(29, Bootstrap.mainRoot, 20);
    }

    /**
     * Reapplies the state-dependent entries on every frame by fixed positions: mainRoot 0, 1, 3, 4
     * and 6, pauseMenuNode 1, and the first nextFreeSlot items of storyLevelsNode. It only ever clears
     * flag A, so unhidden items stay visible until buildTree runs again.
     */
    public final static void updateNodeFlags() {
        // While sound is on, the toggle shows value 6 and runs command 3, which turns sound off;
        // while sound is off it shows 5 and runs command 2.
        if(GameUtil.soundEnabled){
            Bootstrap.setItemValue(Bootstrap.mainRoot, 6, 6);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 6, 3);
            Bootstrap.setItemValue(Bootstrap.pauseMenuNode, 1, 6);
            Bootstrap.setItemFlagC(Bootstrap.pauseMenuNode, 1, 3);
        }
        if(!GameUtil.soundEnabled){
            Bootstrap.setItemValue(Bootstrap.mainRoot, 6, 5);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 6, 2);
            Bootstrap.setItemValue(Bootstrap.pauseMenuNode, 1, 5);
            Bootstrap.setItemFlagC(Bootstrap.pauseMenuNode, 1, 2);
        }
        // In demo mode the survival and duel items stay hidden.
        if (!GameFlow.demoMode) {
            if (GameUtil.tier1Reached) 
                Bootstrap.setItemFlagA(Bootstrap.mainRoot, 3, 0);
            if (GameUtil.tier2Reached) 
                Bootstrap.setItemFlagA(Bootstrap.mainRoot, 4, 0);
        }
        // With needsRefresh set, the campaign item opens campaignNode, which offers continue;
        // otherwise it opens campaignNewNode. Its command is cleared in both cases.
        if(GameUtil.needsRefresh){
            Bootstrap.setItemFlagB(Bootstrap.mainRoot, 1, Bootstrap.campaignNode);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 1, -1);
        }
        else {
            Bootstrap.setItemFlagB(Bootstrap.mainRoot, 1, Bootstrap.campaignNewNode);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 1, -1);
        }
        // With levelDone set, the story item opens storyNode and the first nextFreeSlot levels
        // become visible. Example: nextFreeSlot 3 shows the items for levels 1 to 3.
        if(GameUtil.levelDone) {
            Bootstrap.setItemFlagB(Bootstrap.mainRoot, 0, Bootstrap.storyNode);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 0, -1);
            for(int i = 0; i < GameUtil.nextFreeSlot; i++)
                Bootstrap.setItemFlagA(Bootstrap.storyLevelsNode, i, 0);
        }
        else{
            // 5 is storyLevelsNode in creation order. Command 5 starts a new game from level 1.
            Bootstrap.setItemFlagB(Bootstrap.mainRoot, 0, 5);
            Bootstrap.setItemFlagC(Bootstrap.mainRoot, 0, 5);
        }
    }

    /**
     * Maps a node to where the back key leads. pauseMenuNode and soundPromptNode map to themselves, so back
     * does nothing there. languageNode stays put while currentLanguage is 127; otherwise it goes to
     * mainRoot and drops langImages as a side effect.
     */
    public final static int resolveNode(int node) {
        if(node == Bootstrap.languageNode) {
            if(GameAssets.currentLanguage != 127) {
                GameAssets.langImages = null;
                return Bootstrap.mainRoot;
            }
            return node;
        }
        if(node == Bootstrap.pauseMenuNode || node == Bootstrap.soundPromptNode )
            return node;
        if(node == Bootstrap.mainRoot)
            return Bootstrap.exitNode;
        if( node == Bootstrap.quitConfirmNode )
            return Bootstrap.pauseMenuNode;
        if(node == Bootstrap.storyResetNode || node == Bootstrap.storyLevelsNode)
            return Bootstrap.storyNode;
        if(node == Bootstrap.campaignResetNode)
            return Bootstrap.campaignNode;
        // Help sub-nodes all lead back to helpNode. Every node not listed here, including exitNode
        // and the story and campaign roots, falls back to mainRoot.
        if(node == Bootstrap.helpTopicNode || node == Bootstrap.levelListNode ||
        node == Bootstrap.rankNode || node == Bootstrap.rankListNode ||
        node == Bootstrap.tipNode || node == Bootstrap.tipListNode)
            return Bootstrap.helpNode;
        return Bootstrap.mainRoot;
    }

    public final static void yieldThread() {
        Thread.yield();
    }

    /**
     * Fills up to four stat rows and a strip of achievement marks. It chooses their content from
     * the node and position of the last frame or, on screenState 7, from the last stage's results,
     * then draws them translated by (boxX, originY).
     */
    public final static void drawRows(Graphics graphics) {
        int textId = -1;
        int textArg = -1;
        // All rows start empty and unchecked, so each case fills only the rows it uses.
        for(int i = 0; i < 4; i++) {
            Bootstrap.rowType[i] = -1;
            rowChecked[i] = false;
        }
        // panelTop is where the achievement strip goes; with the 240 x 320 layout it is 123 + 14 =
        // 137.
        int panelTop = Bootstrap.rowY[3] + Bootstrap.unit / 2;
        int showChecks = 0;
        int variant = 0;
        int blinkIcon = -1;
        int seconds = 0;
        int minutes = 0;
        int valueA = 0;
        int valueB = 0;
        int percent = 0;
        int valueC = 0;
        int valueD = 0;
        int progressValue = 0;
        int seconds2 = 0;
        int minutes2 = 0;
        // Story menus show overall progress in row 1 and totalMaxCombo in row 3.
        if(Bootstrap.prevNode == Bootstrap.storyNode) {
            Bootstrap.rowType[1] = 4;
            progressValue = GameUtil.progress;
            Bootstrap.rowType[3] = 5;
            valueD = GameUtil.totalMaxCombo;
        }
        else if(Bootstrap.prevNode == Bootstrap.storyLevelsNode) {
            // For a level position below nextFreeSlot, row 1 shows the best time and row 2 the
            // best combo, and level type 2 adds a percent in row 0; the four marks show that
            // level's flags. Other positions fall back to the overall rows.
            if( Bootstrap.prevChild < GameUtil.nextFreeSlot){
                textId = 83;
                textArg = Bootstrap.prevChild + 1;
                if(GameFlow.getLevelType(Bootstrap.prevChild + 1) == 2) {
                    Bootstrap.rowType[0] = 0;
                    percent = GameUtil.bestPercents[Bootstrap.prevChild];
                    Bootstrap.rowType[1] = 2;
                    // bestScores holds milliseconds. Example: 125000 gives 125 seconds, shown as
                    // minutes 2 and seconds 5.
                    seconds = GameUtil.bestScores[Bootstrap.prevChild] / 1000 % 60;
                    minutes = GameUtil.bestScores[Bootstrap.prevChild] / 1000 / 60;
                    variant = 0;
                }
                else{
                    Bootstrap.rowType[1] = 2;
                    seconds = GameUtil.bestScores[Bootstrap.prevChild] / 1000 % 60;
                    minutes = GameUtil.bestScores[Bootstrap.prevChild] / 1000 / 60;
                    variant = 1;
                }
                Bootstrap.rowType[2] = 3;
                valueC = GameUtil.maxCombos[Bootstrap.prevChild];
                rowChecked[0] = GameUtil.starred[Bootstrap.prevChild];
                rowChecked[1] = GameUtil.hidden[Bootstrap.prevChild];
                rowChecked[2] = GameUtil.completed[Bootstrap.prevChild];
                rowChecked[3] = GameUtil.bonus[Bootstrap.prevChild];
                showChecks = 1;                
            }
            else {
                Bootstrap.rowType[1] = 4;
                progressValue = GameUtil.progress;
                Bootstrap.rowType[3] = 5;
                valueD = GameUtil.totalMaxCombo;
            }
        }
        else if(Bootstrap.prevNode == Bootstrap.storyResetNode) {
            Bootstrap.rowType[1] = 4;
            progressValue = GameUtil.progress;
            Bootstrap.rowType[3] = 5;
            valueD = GameUtil.totalMaxCombo;
        }
        else if(Bootstrap.prevNode == Bootstrap.duelNode) {
            // Positions 0 to 5 are levels with their own time in row 1; position 6 is back and
            // shows only the total in row 3.
            if( Bootstrap.prevChild < 6) {
                textId = 9;
                textArg = -1;
            }
            if(Bootstrap.prevChild != 6) {
                Bootstrap.rowType[1] = 6;
                seconds = GameUtil.stageScores[Bootstrap.prevChild] / 1000 % 60;
                minutes = GameUtil.stageScores[Bootstrap.prevChild] / 1000 / 60;
            }
            Bootstrap.rowType[3] = 7;
            seconds2 = GameUtil.stageTotal / 1000 % 60;
            minutes2 = GameUtil.stageTotal / 1000 / 60;
        }
        else if(Bootstrap.prevNode == Bootstrap.campaignNode) {
            // Campaign nodes use header text 84. On campaignNode position 0, the continue item,
            // the header adds lastLevel and row 1 shows totalScore.
            textId = 84;
            textArg = -1;
            if( Bootstrap.prevChild == 0) {
                textArg = GameUtil.lastLevel;
                Bootstrap.rowType[1] = 8;
                valueC = GameUtil.totalScore;
            }
            Bootstrap.rowType[3] = 9;
            valueD = GameUtil.highScore;
        }
        else if(Bootstrap.prevNode == Bootstrap.campaignNewNode) {
            textId = 84;
            textArg = -1;
            Bootstrap.rowType[3] = 9;
            valueD = GameUtil.highScore;
            variant = 1;
        }
        else if(Bootstrap.prevNode == Bootstrap.campaignResetNode) {
            textId = 84;
            textArg = -1;
            Bootstrap.rowType[3] = 9;
            valueD = GameUtil.highScore;
        }
        else if(Bootstrap.prevNode == Bootstrap.survivalNode) {
            // For a stage position, row 1 shows slotBest, and row 3 always shows stageSum.
            if( Bootstrap.prevChild < 3) {
                textId = 10;
                textArg = -1;
            }
            if(Bootstrap.prevChild != 3) {
                textArg = GameUtil.slotUses[Bootstrap.prevChild];
                Bootstrap.rowType[1] = 10;
                valueC = GameUtil.slotBest[Bootstrap.prevChild];
            }
            Bootstrap.rowType[3] = 11;
            valueD = GameUtil.stageSum;
        }
        else if(Bootstrap.prevNode == Bootstrap.helpNode) {
            // helpNode has no rows and only draws text 75 four cells above midY.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            BitmapFont.drawString(0, GameAssets.texts[75], MainCanvas.centerX, Bootstrap.midY - (Bootstrap.cellSize << 2), 17);
        }
        // On screenState 7 the stage results override whatever the node branches set.
        switch (GameFlow.screenState) {
        case 7:
            // variant is 1 in campaign mode 3, or in mode 0 when the level's type is 4. It
            // switches the achievement icons and the blink ids.
            variant = GameFlow.gameMode == 3 || GameFlow.gameMode == 0 && GameFlow.getLevelType(GameFlow.levelIndex - 1) == 4 ? 1 : 0;
            textId = 83;
            textArg = GameFlow.levelIndex - 1;
            // Mode 3 shows hit ratio, time and totalScore. Mode 2 shows only the time, mode 4 only
            // HudOverlay.phase, and mode 0 shows score, time and moves.
            if (GameFlow.gameMode == 3) {
                textId = 84;
                Bootstrap.rowType[0] = 12;
                Bootstrap.rowType[1] = 2;
                seconds = StageResult.shownTime / 1000 % 60;
                minutes = StageResult.shownTime / 1000 / 60;
                Bootstrap.rowType[2] = 3;
                valueC = GameUtil.totalScore;
                Bootstrap.rowType[3] = -1;
            }
            else if (GameFlow.gameMode == 2) {
                // Modes 2 and 4 title the result with the text id that the duel or survival item
                // for that level uses as its value.
                textId = 30 + (GameFlow.levelIndex - 1);
                Bootstrap.rowType[0] = 2;
                seconds = StageResult.shownTime / 1000 % 60;
                minutes = StageResult.shownTime / 1000 / 60;
                Bootstrap.rowType[1] = -1;
                Bootstrap.rowType[2] = -1;
                Bootstrap.rowType[3] = -1;
            }
            else if (GameFlow.gameMode == 4) {
                textId = 37 + (GameFlow.levelIndex - 1);
                Bootstrap.rowType[0] = 3;
                valueC = HudOverlay.phase;
                Bootstrap.rowType[1] = -1;
                Bootstrap.rowType[2] = -1;
                Bootstrap.rowType[3] = -1;
            }
            else if (GameFlow.gameMode == 0) {
                if (GameFlow.getLevelType(GameFlow.levelIndex - 1) == 4) {
                    Bootstrap.rowType[0] = 12;
                    Bootstrap.rowType[1] = 1;
                    valueA = StageResult.lastScore;
                    valueB = StageResult.bonusCount;
                }
                else {
                    Bootstrap.rowType[0] = 0;
                    percent = StageResult.shownCompletion;
                    Bootstrap.rowType[1] = 1;
                    valueA = StageResult.lastScore;
                    valueB = StageResult.bonusCount;
                }
                Bootstrap.rowType[2] = 2;
                seconds = StageResult.shownTime / 1000 % 60;
                minutes = StageResult.shownTime / 1000 / 60;
                Bootstrap.rowType[3] = 3;
                valueC = StageResult.shownMoves;
            }
            // A mark is shown only when it is newly achieved and was not achieved before.
            // blinkIcon takes the last such index. Example: only index 2 new with variant 1 gives
            // 125 + 2 + 2 = 129.
            for (int i = 0; i < 4; i++) {
                rowChecked[i] = !StageResult.achievedFlags[i] && StageResult.newlyAchieved[i];
                if (rowChecked[i]) {
                    blinkIcon = variant != 0 && i > 1 ? 125 + i + 2 : 125 + i;
                }
            }
            showChecks = !rowChecked[0] && !rowChecked[1] && !rowChecked[2] && !rowChecked[3] ? 0 : 1;
            // After 64 ticks the blink shows icon 140 for 6 of every 8 ticks and hides it for 2.
            // Example: tickCounter 70 gives 70 % 8 = 6, so the icon is hidden.
            if (StageResult.tickCounter > 64) {
                if (StageResult.tickCounter % 8 < 6)
                    blinkIcon = 140;
                else
                    blinkIcon = -1;
            }
            break;
        }
        // baseY - baseHeight / 2 is the tall box's top edge, and screenHeight / 32 adds one cell
        // of margin below it.
        int originY = Bootstrap.baseY - Bootstrap.baseHeight / 2 + MainCanvas.screenHeight / 32;
        graphics.translate(Bootstrap.boxX, originY);
        if (textId > 0) { 
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // The number is appended only outside modes 2 and 4 and off survivalNode.
            if (textArg >= 0 && GameFlow.gameMode != 4 && GameFlow.gameMode != 2 && prevNode != survivalNode)
                BitmapFont.drawString(0, (new StringBuffer()).append(GameAssets.texts[textId]).append(" ").append(textArg).toString(), Bootstrap.menuWidth / 2, 5, 17);
            else
                BitmapFont.drawString(0, GameAssets.texts[textId], Bootstrap.menuWidth / 2, 5, 17);
        }
        // images[4] is fetched on first use.
        if (GameAssets.images[4] == null)
            GameAssets.getImage(4);
        Image image = GameAssets.images[4];
        // Row types 5 and 8 to 13 draw at menuWidth / 2; the other types place an icon near iconX
        // and the value at valueX.
        for (int row = 0; row < Bootstrap.rowType.length; row++) 
            switch (Bootstrap.rowType[row]) {
            case 0:
            case 4:
                GameUtil.drawImageClipped(graphics, image, Bootstrap.iconX - 12, Bootstrap.rowY[row] - 3, 78, 23, 12, 15);
                GameUtil.drawPercentText(Bootstrap.rowType[row] == 0 ? percent : progressValue, Bootstrap.valueX, Bootstrap.rowY[row] - 1, 3, 5, 2, graphics);
               if (Bootstrap.rowType[row] == 4) {
                    GameUtil.drawSlotIcon(167, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 20, 1, 8, 1, graphics);
                    GameUtil.drawSlotIcon(168, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 13, 1, 8, 1, graphics);
                }
                break;

            case 1:
                GameUtil.drawImageClipped(graphics, GameAssets.images[4], Bootstrap.iconX - 13, Bootstrap.rowY[row] - 3, 118, 14, 13, 12);
                GameUtil.resetText();
                GameUtil.appendInt(valueA);
                GameUtil.appendChar('/');
                GameUtil.appendInt(valueB);
                GameUtil.drawText(Bootstrap.valueX, Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                break;

            case 2:
            case 6:
            case 7:
                GameUtil.drawImageClipped(graphics, image, Bootstrap.iconX - 15, Bootstrap.rowY[row] - 6, 63, 23, 15, 19);
                // Times print as minutes, a colon 20 pixels left of valueX, and seconds. When the
                // seconds are below 10, a 0 is drawn one glyph further left. Type 7 uses the total
                // time.
                if (Bootstrap.rowType[row] == 7 ? seconds2 < 10 : seconds < 10) {
                    GameUtil.drawTextAt(0, Bootstrap.valueX - GameAssets.fontGlyphX[4][0], Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                    GameUtil.drawTextAt(Bootstrap.rowType[row] == 7 ? seconds2 : seconds, Bootstrap.valueX, Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                } else {
                    GameUtil.drawTextAt(Bootstrap.rowType[row] == 7 ? seconds2 : seconds, Bootstrap.valueX, Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                }
                GameUtil.drawLabel(":", Bootstrap.valueX - 20 + 1, (Bootstrap.rowY[row] - 3) + 3, 4, 5, graphics);
                GameUtil.drawTextAt(Bootstrap.rowType[row] == 7 ? minutes2 : minutes, Bootstrap.valueX - 20, Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                if (Bootstrap.rowType[row] == 6)
                    GameUtil.drawSlotIcon(161, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 14, 1, 8, 1, graphics);
                else if (Bootstrap.rowType[row] == 7)
                    GameUtil.drawSlotIcon(162, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 14, 1, 8, 1, graphics);
                break;

            case 3:
                // Text 158 is drawn with the translation cleared and the full clip, at coordinates
                // offset by the old translation, so it lands where it would under the translation.
                // The translation is restored before the value is drawn.
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                graphics.translate(-translateX, -translateY);  
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.clipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                BitmapFont.drawString(0, GameAssets.texts[158], Bootstrap.iconX + translateX, Bootstrap.rowY[row] + translateY, 24);
                graphics.translate(translateX, translateY);
                GameUtil.drawTextAt(Bootstrap.rowType[row] == 3 ? valueC : valueD, Bootstrap.valueX, Bootstrap.rowY[row] - 3, 4, 5, 2, graphics);
                break;

            case 5:
                GameUtil.drawSlotIcon(166, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 14, 1, 8, 1, graphics);
                GameUtil.drawTextAt(valueD, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 3, 4, 5, 1, graphics);
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                int iconId = 163;
                if (Bootstrap.rowType[row] == 9)
                    iconId = 164;
                if (Bootstrap.rowType[row] == 10)
                    iconId = 165;
                if (Bootstrap.rowType[row] == 11)
                    iconId = 166;
                GameUtil.drawSlotIcon(iconId, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 14, 1, 8, 1, graphics);
                GameUtil.drawTextAt(Bootstrap.rowType[row] == 8 || Bootstrap.rowType[row] == 10 ? valueC : valueD, Bootstrap.menuWidth / 2, Bootstrap.rowY[row] - 3, 4, 5, 1, graphics);
                break;

            case 12:
                // Hit ratio as a whole percent, or 0 when no shots were fired. Example: 7 hits out
                // of 9 shots gives 77.
                int value = StageResult.shots != 0 ? StageResult.hits * 100 / StageResult.shots : 0;
                GameUtil.drawImageClipped(graphics, GameAssets.images[34], Bootstrap.iconX - 18 + 1, (Bootstrap.rowY[row] - 5) - 7, 65, 0, 18, 23);
                GameUtil.drawPercentText(value, Bootstrap.valueX, Bootstrap.rowY[row] - 1, 3, 5, 2, graphics);
                break;

            case 13:
                GameUtil.drawSlotIcon(-1, Bootstrap.menuWidth / 2, Bootstrap.rowY[row], 1, 8, 1, graphics);
                break;
            }

        // images[34] is fetched here for the marks drawn below.
        if (GameAssets.images[34] == null)
            GameAssets.getImage(34);
        // On mode 0 results, or on storyLevelsNode, for positions below nextFreeSlot, a level-type
        // badge is drawn at the box corner and mark slots 2 and 3 switch to the variant's icons.
        if ((GameFlow.screenState == 7 && GameFlow.gameMode == 0 || prevNode == storyLevelsNode) && Bootstrap.prevChild < GameUtil.nextFreeSlot) {
            GameUtil.drawImageClipped(graphics, GameAssets.images[34], 0, 0, variant != 0 ? 0 : 24, variant != 0 ? 0 : 0, variant != 0 ? 22 : 23, variant != 0 ? 19 : 20);
            Bootstrap.iconU[2] = variant != 0 ? 65 : 83;
            Bootstrap.iconV[2] = variant != 0 ? 0 : 0;
            Bootstrap.iconW[2] = variant != 0 ? 18 : 20;
            Bootstrap.iconH[2] = variant != 0 ? 23 : 23;
            Bootstrap.iconU[3] = variant != 0 ? 121 : 47;
            Bootstrap.iconV[3] = variant != 0 ? 0 : 0;
            Bootstrap.iconW[3] = variant != 0 ? 20 : 18;
            Bootstrap.iconH[3] = variant != 0 ? 23 : 23;
        }
        // When row 3 is used, the strip moves 20 pixels lower.
        if( Bootstrap.rowType[3] != -1)
            panelTop += 20;
        // The strip is a rule 10 pixels above panelTop with up to four marks 20 pixels apart,
        // starting at menuWidth / 2 - 40. The blink icon goes below them in screen coordinates.
        if (showChecks != 0) { 
            GameUtil.drawImageClipped(graphics, image, 21, panelTop - 10, 0, 33, 58, 3);
            if (blinkIcon > -1) {
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                graphics.translate(-translateX, -translateY);  // reset tx/ty to 0
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                GameUtil.drawSlotIcon(blinkIcon, Bootstrap.menuWidth / 2 + translateX, panelTop + 23 + (Bootstrap.unit >> 1) + translateY, 1, 8, 1, graphics);
                graphics.translate(translateX, translateY);
            }
            Image checkImage = GameAssets.images[34];
            for (int row = 0; row < 4; row++) 
                if (rowChecked[row])
                    GameUtil.drawImageClipped(graphics, checkImage, Bootstrap.menuWidth / 2 - 40 + 20 * row, panelTop, Bootstrap.iconU[row], Bootstrap.iconV[row], Bootstrap.iconW[row], Bootstrap.iconH[row]);
        } else if (blinkIcon > -1) {
            // Without marks, the blink icon still shows at the same spot.
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            GameUtil.drawSlotIcon(blinkIcon, Bootstrap.menuWidth / 2 + translateX, panelTop + 23 + Bootstrap.unit / 2 + translateY, 1, 8, 1, graphics);
            graphics.translate(translateX, translateY);
        }
        // Undoes the box translation so later drawing uses screen coordinates again.
        graphics.translate(-Bootstrap.boxX, -originY);
    }
}
