/*
 * Runs a falling-block game as a MIDlet and is the hub the canvas, board, block and timer task
 * reach through its getters. On first start, startApp sizes a 10-column board from the canvas
 * height, creates the current and queued pieces and shows the About form. commandAction swaps the
 * Play and Pause commands and, on Play, schedules a fresh FremtrisTask on a fresh Timer. The
 * static score and the public level and delay are shared with FremtrisBoard, which raises the
 * level and reschedules the timer, and gameOver resets all three. One best score is kept in the
 * record store "fremtrisHS".
 */
package com.dradara.krzak.Fremtris;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Fremtris extends MIDlet implements CommandListener
{
    // each piece is two rows of bits, lowest bit is the leftmost cell
    static final byte [][]  blocks =   {     {
                                                0xF,0x0
                                                }
                                                ,
                                                {
                                                0x7,0x2
                                                },
                                                {
                                                0x3,0x3
                                                }
                                                ,{
                                                0x6,0x3
                                                },{
                                                0x3,0x6
                                                },{
                                                0x7,0x1
                                                },{
                                                0x1,0x7
                                                }
                                        };
    
    static final byte EMPTY     =   0;
    static final byte BOARD     =   1;
    static final byte BLOCK     =   2;
    static final int    CMD_PLAY    =   0;
    static final int    CMD_PAUSE   =   1;
    static final int    CMD_EXIT    =   2;
    static final int    CMD_ABOUT   =   3;
    static final int    CMD_LEVEL   =   4;
    static final int    CMD_OK      =   5;
    static final int    CMD_SCORES  =   6;
    static final int    CMD_PUBLISH =   7;
    static final int    CMD_SEND    =   8;
    
    public static final int DIRECTION_LEFT      =   1;
    
    public static final int DIRECTION_DOWN  =   2;
    /**
     * True only while doMove is running; it is set at its start and cleared at its end.
     */
    public boolean moving = false;
    public static final int DIRECTION_RIGHT      =   3;
    private Timer timer;
    private FremtrisCanvas canvas;
    private FremtrisBoard board;
    private FremtrisBlock block;
    private TimerTask task = new FremtrisTask(this);
    private String nickName = new String("unknown");
    private TextField tf = null;
    public FremtrisBlock nextBlockInQueue = null;
    /**
     * Static and shared with FremtrisBoard, which adds the row points; gameOver sets it back to 0
     * after the game-over form has been given its value.
     */
    public static int score = 0;
    public int level = 1;
    /**
     * Period of the task in milliseconds; each schedule starts the first tick after half of it.
     */
    public int delay = 1000;
    /**
     * Set in startApp from the display's colour count; when true, FremtrisBoard.updateImage skips
     * the white highlight pixel.
     */
    public static boolean mono = true;
    public static final String version = "v.0.6";
    
    /**
     * Indexed by the CMD_ constants; commandAction compares by identity, so the same Command
     * objects must be the ones added and removed.
     */
    public Command []  cmd = {
                    new Command("Play",Command.OK, 1),
                    new Command("Pause",Command.OK, 2),
                    new Command("Exit",Command.EXIT, 1),
                    new Command("About",Command.HELP, 1),
                    new Command("Level",Command.HELP, 2),
                    new Command("Done",Command.OK, 3),
                    new Command("High Score",Command.HELP, 3),
                    new Command("Publish",Command.OK, 4),
                    new Command("Send",Command.OK, 5)
                    
            };
    public void startApp() throws MIDletStateChangeException
    {
        // On resume the game in progress is kept; Play, added by pauseApp, continues it.
        if (canvas != null)
            return;
        canvas = new FremtrisCanvas(this);
        if (Display.getDisplay(this).numColors()>2) mono = false; else mono = true;
        // Cell size in pixels is a twentieth of the canvas height, with 5 used below 4: a
        // 320-pixel canvas gives 16, and a 60-pixel one gives 3, which becomes 5.
        int h = canvas.getHeight()/20;
        if (h < 4)  h=5;
        // Rows that fit, less one: 320/16-1 = 19 rows, or 60/5-1 = 11.
        int nh = canvas.getHeight()/h-1;
        board = new FremtrisBoard(10, nh, h);
        block = new FremtrisBlock(board.getWidth(),randomBlock());
        canvas.addCommand(cmd[CMD_PLAY]);
        canvas.addCommand(cmd[CMD_EXIT]);
        canvas.addCommand(cmd[CMD_ABOUT]);
        canvas.addCommand(cmd[CMD_SCORES]);
        
        canvas.setCommandListener(this);
        // The queued piece becomes current in nextBlock, where a new one is queued.
        nextBlockInQueue = new FremtrisBlock(board.getWidth(),randomBlock());
        new FremtrisForms().showAbout(Display.getDisplay(this),this);
    }
    
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    /**
     * Play is offered again so that resuming goes through commandAction and gets a new task and
     * Timer.
     */
    public void pauseApp()
    {
        if(task != null)
            task.cancel();
        if(timer != null)
            timer.cancel();
        canvas.removeCommand(cmd[CMD_PAUSE]);
        canvas.addCommand(cmd[CMD_PLAY]);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if(task != null)
			task.cancel();
		if(timer != null)
			timer.cancel();
    }

    public void commandAction(Command command, Displayable displayable)
    {
       if  (command == cmd[CMD_PLAY]) //PLAY
        {
            canvas.setImage(board.getImage());
            Display.getDisplay(this).setCurrent(canvas);
            canvas.removeCommand(cmd[CMD_PLAY]);
            canvas.addCommand(cmd[CMD_PAUSE]);
            try
            {
                task.cancel();
            }
            catch(IllegalStateException e){}
            // A cancelled TimerTask cannot be scheduled again, so Play always builds a new one.
            task=null;
            task = new FremtrisTask(this);
            
            try
            {
                // A cancelled Timer accepts no more tasks, so each Play gets a fresh Timer and
                // the old one is cancelled so that its thread ends.
                if(timer != null)
                    timer.cancel();
                timer = new Timer();
                // With delay 1000 the first tick comes after 500 ms and then one every 1000 ms.
                timer.schedule(task, (delay/2), delay);
            }
            catch (IllegalStateException e)
            {
                timer = null;
            }
    
        }
        else if(command == cmd[CMD_OK]) // OK from form(s)
        {
            new FremtrisForms().showStart(Display.getDisplay(this),this);
        }
        else if(command == cmd[CMD_PAUSE]) // display pause message
        {
            new FremtrisForms().showPause(Display.getDisplay(this),this);
            // Only the task is stopped; the next Play cancels the Timer and schedules a new task
            // on a new one.
            task.cancel();
        }
        else if(command == cmd[CMD_SCORES]) // display high score
        {
            // Showing the scores swaps Pause for Play, so the player returns to the game through
            // Play.
            canvas.removeCommand(cmd[CMD_PAUSE]);
            canvas.addCommand(cmd[CMD_PLAY]);
            new FremtrisForms().showHighScore(Display.getDisplay(this),this);
        }
        else if(command == cmd[CMD_EXIT]) // EXIT
        {
            this.notifyDestroyed();
        }
        else if(command == cmd[CMD_ABOUT])  // display about
        {
            canvas.removeCommand(cmd[CMD_PAUSE]);
            canvas.addCommand(cmd[CMD_PLAY]);
            new FremtrisForms().showAbout(Display.getDisplay(this),this);
        }
        else if(command == cmd[CMD_PUBLISH]) // publish
        {
            // The text field is kept so that Send can read the nickname typed into it.
            tf = new FremtrisForms().askNick(Display.getDisplay(this),this);
        }
        else if(command == cmd[CMD_SEND]) // send
        {
            // Reads the field from the last Publish and sends the stored best score without a
            // date, not the score of the game in progress.
            setNickName(tf.getString());
            new FremtrisNet().publishScore(getScores(false), getNickName());
            
            Display.getDisplay(this).setCurrent(canvas);
            canvas.removeCommand(cmd[CMD_PUBLISH]);
            canvas.removeCommand(cmd[CMD_OK]);
            canvas.removeCommand(cmd[CMD_PAUSE]);
            canvas.addCommand(cmd[CMD_PLAY]);
        }
    }
    
    public String getNickName()
    {
        return nickName;
    }
    
    public void setNickName(String s)
    {
        nickName = s;
    }

    public int getDisplayHeight()
    {
        return canvas.getHeight();
    }
    public int getDisplayWidth()
    {
        return canvas.getWidth();
    }

    public FremtrisBlock getBlock()
    {
        return this.block;
    }
    public void setBlock(FremtrisBlock block)
    {
        this.block =  block;
    }
    public void setBoard(FremtrisBoard board)
    {
        this.board =  board;
    }
    public FremtrisBoard getBoard()
    {
        return this.board;
    }
    public FremtrisCanvas getCanvas()
    {
        return this.canvas;
    }
    
    public FremtrisTask getTask()
    {
        return (FremtrisTask)task;
    }
    
    public void setTask(FremtrisTask t)
    {
        task = t;
    }
    
    public Timer getTimer()
    {
        return this.timer;
    }
    
    public void setTimer(Timer t)
    {
        timer = t;
    }
    /**
     * Stops timing and clears the board first; the form receives the score before score, level and
     * delay go back to 0, 1 and 1000.
     */
    public void gameOver()
    {
        this.getTask().cancel();
        this.getTimer().cancel();
        this.getBoard().clearAll();
        new FremtrisForms().showGameOver(Display.getDisplay(this),this,score);
        score = 0;
        level = 1;
        delay = 1000;
    }
    /**
     * If the queued piece overlaps the stack below the top row, nothing changes and the current
     * piece stays.
     */
    public void nextBlock()
    {
        try
        {
            if(!board.canPutBlockOnBoard(nextBlockInQueue))
            {
                return;
            }
        }
        catch (FremtrisGameOverException e)
        {
            // Execution carries on after gameOver, so the queued piece becomes current on the
            // cleared board and a new one is queued.
            gameOver();
        }
        setBlock(nextBlockInQueue);
        nextBlockInQueue = new FremtrisBlock(board.getWidth(),randomBlock());
    }

    public byte[] randomBlock()
    {
        // Masking the sign bit keeps the value non-negative, so the modulo gives 0 to 6; for
        // example 23 % 7 = 2 selects the square {0x3,0x3}.
        int a = (new Random().nextInt()) & Integer.MAX_VALUE;
        a =  Math.abs(a % blocks.length);
        return blocks[a];
    }

    /**
     * Only the first record is kept: it is replaced when the new value is greater, or added if the
     * store is empty. Both values go through Integer.parseInt, so they must be decimal text, and a
     * RecordStoreException is dropped silently.
     */
    public void storeInScore(String result)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("fremtrisHS",true);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            if(re.hasNextElement())
            {
                int reco = re.nextRecordId();
                String tmp = new String(rs.getRecord(reco));
                if(Integer.parseInt(tmp) < Integer.parseInt(result))
                {
                    rs.setRecord(reco, result.getBytes(), 0, result.getBytes().length);
                }
            }
            else
            {
                    rs.addRecord(result.getBytes(), 0, result.getBytes().length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException ee)
        {
        }
        return;
    }
    
    public String getScores(boolean withDate)
    {
        RecordStore rs = null;
        try {
            String msg = new String();
            // With create set to false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException caught below, so the result is null.
            rs = RecordStore.openRecordStore("fremtrisHS",false);
            if(rs == null)
            return null;
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            // Each pass overwrites msg, so only the last enumerated record is returned.
            while(re.hasNextElement())
            {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                msg =  new String(re.nextRecord());
                // The date is when the whole store was last modified, not when this record was,
                // and the month gets 1 added because Calendar counts months from 0.
                java.util.Date date = new java.util.Date(rs.getLastModified());
                calendar.setTime(date);
                if(withDate) msg +=  " [" + calendar.get(java.util.Calendar.YEAR) + "/" + (calendar.get(java.util.Calendar.MONTH)+1) + "/" + calendar.get(java.util.Calendar.DATE) + "]";
                date = null;
            }
            rs.closeRecordStore();
            rs = null;
            return msg;
        }
        catch (RecordStoreException e)
        {
        }
        return null;
    }
    /**
     * Tests a shifted copy so that the real block moves only when the copy passes both the edge
     * check and canPutBlockOnBoard.
     */
    public void doMove(int direction)
    {
            
        FremtrisBlock block = getBlock();
        FremtrisBoard board = getBoard();
        boolean moved = false;
        int x = 0;
        int y = 0;
        moving = true;
        FremtrisBlock tmp = block.copy();
        
        switch(direction)
        {
            case DIRECTION_LEFT:
                tmp.setPosition(tmp.getPositionX()-1, tmp.getPositionY());
                // Left stops at column 0; a block at x=0 yields -1 and is not moved.
                if(tmp.getPositionX() >= 0)
                {
                    moved = true;
                    x=-1;
                }
            break;
            case DIRECTION_RIGHT:
                tmp.setPosition(tmp.getPositionX()+1, tmp.getPositionY());
                // The right edge is checked as x plus width: a 4-wide piece at x=6 gives 7+4 = 11
                // > 10 on a 10-column board, so it stays.
                if(tmp.getPositionX()+tmp.getWidth() <= board.getWidth())
                {
                    x=1;
                    moved = true;
                }
            break;
        }
        try{
        // DIRECTION_DOWN has no case here, so for it moved stays false and nothing happens.
        if (moved && board.canPutBlockOnBoard(tmp))
        {
            block.setPosition(block.getPositionX()+x, block.getPositionY()+y);
            canvas.paintBlockOnBoard(block, board);
        }
        }
        catch (FremtrisGameOverException e)
        {
            gameOver();
        }
        moving = false;
        tmp = null;
    }

}
