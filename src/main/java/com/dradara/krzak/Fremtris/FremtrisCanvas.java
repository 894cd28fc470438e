/*
 * Draws the running game and turns key presses into game moves. paint shows a board image on the
 * left and the next block, score and level beside it, all read from the Fremtris game held in f.
 * paintBlockOnBoard builds that board image by copying the board, stamping the falling block onto
 * the copy and handing its image to setImage, which repaints. keyPressed rotates, moves or drops
 * the block through the game's getters and setters, and FremtrisTask calls paintBlockOnBoard on
 * each gravity step. The single-argument constructor leaves image null, so nothing is drawn until
 * an image is set.
 */
package com.dradara.krzak.Fremtris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * View for Fremtris
 */
public class FremtrisCanvas extends Canvas implements Runnable {

    /**
     * Board image with the falling block already drawn on it; while it is null, paint draws
     * nothing.
     */
    private Image image;

    /**
     * Game whose block, board, next block, score and level this canvas reads and changes.
     */
    private Fremtris f;

    /**
     * Makes this canvas the current screen at once, before any board image exists.
     */
    FremtrisCanvas(final Fremtris f) {
        this.f = f;
        Display.getDisplay(f).setCurrent(this);
    }

    /**
     * The MIDlet is the Fremtris game that paint and keyPressed read.
     */
    FremtrisCanvas(final MIDlet m, final Image image) {
        // The cast throws ClassCastException if m is not a Fremtris.
        this.f = (Fremtris) m;
        Display.getDisplay(m).setCurrent(this);
        setImage(image);
    }

    /**
     * Empty, so running this canvas as a Runnable does nothing.
     */
    @Override
    public void run() {
    }

    /*
     * @see javax.microedition.lcdui.Canvas#getHeight()
     */
    @Override
    public int getHeight() {
        // subtract for fixed space
        final int space = 34;
        // Every getHeight call on this canvas, including those in paint and the preview sizing,
        // sees the screen height less 34 pixels, e.g. 320 - 34 = 286.
        return super.getHeight() - space;
    }

    public void setImage(final Image image) {
        this.image = image;
        // repaint only queues a paint request, so the new image appears when paint next runs.
        repaint();
    }

    /*
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public synchronized void paint(final Graphics g) {
        if (image != null) {
            // canvas
            g.setClip(0, 0, getWidth(), getHeight());
            // Filling the whole reduced-height area white first clears old text and preview blocks
            // beside the board.
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            // next block
            g.setColor(FremtrisColor.getColorRGB(5));
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            // The side panel starts 5 pixels right of the board; its rows sit at multiples of the
            // font height: label at row 0, preview from row 1, score at row 3 and level at row 4.
            g.drawString("Next", image.getWidth() + 5, 0, Graphics.TOP
                    | Graphics.LEFT);
            // calculate size for next block
            int blockSize = getHeight() / 20;
            // Preview cells are a twentieth of the reduced height; below 4 they are raised to 5,
            // e.g. height 60 gives 3, so 5 is used, while 80 gives 4 and keeps it.
            if (blockSize < 4) {
                blockSize = 5;
            }
            g.drawImage(
                    f.nextBlockInQueue.getImage(blockSize), 
                    image.getWidth() + 5,
                    g.getFont().getHeight(), 
                    Graphics.TOP | Graphics.LEFT);
            // score
            g.setColor(0x000000);
            // Score and level are drawn in black at an x offset of 3, two pixels left of the Next
            // column.
            g.drawString(f.score + " points", image.getWidth() + 3, g
                    .getFont().getHeight() * 3, Graphics.TOP | Graphics.LEFT);
            // level
            g.drawString(f.level + " Level", image.getWidth() + 3, g
                    .getFont().getHeight() * 4, Graphics.TOP | Graphics.LEFT);
            // board
            g.setClip(0, 0, image.getWidth() + 1, image.getHeight() + 1);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            // rectangle
            g.setColor(0x000000);
            // drawRect covers width + 1 by height + 1 pixels, which is why the clip above reaches
            // one pixel past the image.
            g.drawRect(0, 0, image.getWidth(), image.getHeight());
        }
    }

    /**
     * Painting Block on Board
     * 1. clone board
     * 2. put block on cloned board
     * 3. clone board image to canvas image
     * 
     */
    public void paintBlockOnBoard(
            final FremtrisBlock block,
            final FremtrisBoard board) {
        // The falling block is stamped only on this copy, so the game's own board is left
        // unchanged.
        final FremtrisBoard paintedBoard = board.copy();
        // A null game is passed here, while the drop and gravity paths pass f.
        paintedBoard.putBlockOnBoard(block, null);
        paintedBoard.updateImage();
        setImage(paintedBoard.getImage());
    }

    /**
     * KeyBinding logic
     */
    @Override
    public void keyPressed(final int keyCode) {
        // The drop branch moves this same block object in place, while rotation works on a copy.
        final FremtrisBlock block = f.getBlock();
        final FremtrisBoard board = f.getBoard();
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.GAME_A:
                // Rotating a copy keeps the current block unless the rotated one passes the check
                // below.
                final FremtrisBlock rotatedBlock = block.copy();
                rotatedBlock.rotate();
                // chceck right side
                if (rotatedBlock.getPositionX() + rotatedBlock.getWidth() 
                        <= board.getWidth()
                        ) {
                    // Only the right edge is checked: X 7 with width 3 on a board 10 wide passes
                    // (10 <= 10), while X 8 fails and the rotation is dropped.
                    f.setBlock(rotatedBlock);
                    paintBlockOnBoard(rotatedBlock, board);
                }
                break;
            case Canvas.LEFT:
                // Sideways moves are handed to the game's doMove.
                f.doMove(Fremtris.DIRECTION_LEFT);
                break;
            case Canvas.RIGHT:
                f.doMove(Fremtris.DIRECTION_RIGHT);
                break;
            case Canvas.DOWN:
            case Canvas.FIRE:
                // drop the block as far down as it fits
                try {
                    // The block moves down one row per pass while its bottom is inside the board
                    // and the board accepts it, so the loop stops at the first row that does not
                    // fit or past the bottom.
                    while ((block.getPositionY() + block.getHeight()) <= board
                            .getHeight()) {
                        if (!board.canPutBlockOnBoard(block)) {
                            break;
                        }
                        block.setPosition(block.getPositionX(), block
                                .getPositionY() + 1);
                    }
                    // Stepping back one row lands on the last row that fit: if rows 5 and 6 fit
                    // and 7 does not, the block ends on 6.
                    block.setPosition(block.getPositionX(), block
                            .getPositionY() - 1);
                    board.putBlockOnBoard(block, f);
                    f.nextBlock();
                } catch (final FremtrisGameOverException foe) {
                    // A FremtrisGameOverException thrown anywhere in the drop leaves the remaining
                    // steps undone and ends the game.
                    f.gameOver();
                }
                break;
            default:
                break;
        }
    }
}
