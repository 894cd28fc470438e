/*
 * Applies one step of gravity to the game's current block on each timer run. A copy one row lower
 * is tested against the board; if it fits the real block moves down and is redrawn, otherwise the
 * block is fixed on the board and the next one starts. A game-over from the test stops this task.
 */
package com.dradara.krzak.Fremtris;

import java.util.TimerTask;

/**
 * Gravity effect on Blocks. Moves block down one place on each run.
 */
public class FremtrisTask extends TimerTask {
    private Fremtris f;

    FremtrisTask(final Fremtris f) {
        this.f = f;
    }

    @Override
    public void run() {
        FremtrisBlock block = f.getBlock();
        // Testing a copy keeps the real block in place when the lower row does not fit.
        FremtrisBlock lowerBlock = block.copy();
        lowerBlock.setPosition(lowerBlock.getPositionX(), lowerBlock
                .getPositionY() + 1);
        boolean canPut = true;
        try {
            canPut = f.getBoard().canPutBlockOnBoard(lowerBlock);
        } catch (FremtrisGameOverException foe) {
            // Cancelling before gameOver stops any further timer runs.
            cancel();
            f.gameOver();
            return;
        }
        if (canPut) {
            block.setPosition(block.getPositionX(), block.getPositionY() + 1);
            f.getCanvas().paintBlockOnBoard(block, f.getBoard());
        } else {
            f.getBoard().putBlockOnBoard(block, f);
            f.nextBlock();
        }
    }
}
