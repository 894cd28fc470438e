/*
 * Keeps the stack of locked cells for the game, with EMPTY meaning free and other values being
 * colour codes. Reads outside the grid return EMPTY and writes there are ignored. Fremtris tests
 * moves with canPutBlockOnBoard, and putBlockOnBoard locks a piece, removes full rows, adds score
 * and, through the parent Fremtris, raises the level and reschedules its Timer. updateImage
 * redraws an offscreen image over a grid background that is built once.
 */
package com.dradara.krzak.Fremtris;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FremtrisBoard
{
    private int[][] board;
    private int width = 0;
    private int height = 0;
    private int block_size = 0;
    private int matrixColor = 0;
    private Image image;
    private Image background;
    
    FremtrisBoard(int width, int height, int block_size)
    {
        this.width = width;
        this.height = height;
        this.block_size = block_size;
        // One extra pixel each way leaves room for the closing grid lines at x = width*block_size
        // and y = height*block_size.
        image = Image.createImage(width*block_size+1,height*block_size+1);
        board = getClearBoard();
        background = null;
    }
    
    /**
     * Only the cells and the matrix colour are carried over; the new board builds its own image
     * and its own grid background.
     */
    public FremtrisBoard copy()
    {
        FremtrisBoard t = new FremtrisBoard(width,height,block_size);
        for(int i=0; i < width; i++)
        for(int j=0; j < height; j++)
        {
            t.setValueAt(i,j,this.getValueAt(i,j));
        }
        t.setBackgroundMatrixColor(this.matrixColor);
        return t;
    }

    /**
     * Moves every row above the given one down by one, dropping that row and leaving row 0 empty:
     * for row = 3, rows 0, 1 and 2 end up in 1, 2 and 3. The j <= width bound covers the spare
     * column from getClearBoard.
     */
    public void removeRowAt(int row)
    {
        int[][] tmp = getClearBoard();
        for(int i=0; i < row ; i++)
        {
            for(int j=0;j<=width;j++)
            {
                tmp[j][i] = getValueAt(j,i);
                clearAt(j,i);
            }
        }
    
        for(int i=0; i < row ; i++)
        {
            for(int j=0;j<=width;j++)
            {
                board[j][i+1] = tmp[j][i];
            }
        }
        tmp = null;
    }

    /**
     * Writes outside the grid are ignored, so the caller needs no bounds check.
     */
    public void setValueAt( int x, int y, int value)
    {
        try
        {
            board[x][y]=value;
        }
        catch (ArrayIndexOutOfBoundsException e){}
    }
    public void clearAt(int x, int y)
    {
        try
        {
            board[x][y]=Fremtris.EMPTY;
        }
        catch (ArrayIndexOutOfBoundsException e){}
    }
    public void clearAll()
    {
        for(int i=0 ; i < this.getWidth() ; i++)
        for(int j=0; j < this.getHeight() ; j++)
        {
            this.clearAt(i,j);
        }
    }
    /**
     * EMPTY is changed to BOARD, so a filled cell never reads as free.
     */
    public void fillAt(int x, int y, int value)
    {
        if(value==Fremtris.EMPTY)
        value=Fremtris.BOARD;
        this.setValueAt(x,y,value);
    }

    /**
     * Cells outside the grid read as EMPTY, so canPutBlockOnBoard treats them as free; the side
     * edges are checked in Fremtris.doMove and the bottom by canPutBlockOnBoard's height test.
     */
    public int getValueAt(int x, int y)
    {
        try
        {
            return board[x][y];
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return Fremtris.EMPTY;
        }
    }
    
    
    public Image getImage()
    {
        return image;
    }

    public int getHeight()
    {
        return this.height;
    }

    public int getWidth()
    {
        return this.width;
    }
    
    public void setBackgroundMatrixColor(int t)
    {
       matrixColor = t;
    }
    
    /**
     * Built on first use, so a matrix colour set after that is not shown in the background.
     */
    public Image getBackgroundImage()
    {
        if(background == null)
        {
            background = createBackgroundImage();
        }
        return background;
        
    }
    private Image createBackgroundImage()
    {
        Image tmp = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = tmp.getGraphics();
        int bh = tmp.getHeight();
        int bw = tmp.getWidth();
        g.setColor(FremtrisColor.getColorRGB(matrixColor));
        for(int i = 0; i<=this.width; i++)
            g.drawLine(i*block_size,0,i*block_size,bh);//pionowe
        for(int i = 0; i<=this.height; i++)
            g.drawLine(0,i*block_size,bw,i*block_size);//poziome

        return tmp;
                
    }
    
    private int [][] getClearBoard()
    {
        // One spare column and one spare row beyond the playing area.
        return new int [width+1] [height+1];
    }
    /**
     * False when the piece would reach past the bottom, for example height 2 at y = 18 on 19 rows
     * gives 20 > 19, or when any filled cell of the piece lands on an occupied cell.
     */
    public boolean canPutBlockOnBoard(FremtrisBlock block) throws FremtrisGameOverException
    {
        int bx = block.getWidth();
        int by = block.getHeight();
        if (block.getHeight() + block.getPositionY() > this.getHeight())return false;
        for(int i=0; i < bx; i++)
        {
            for(int j=0; j < by;j++)
            {
                if(this.getValueAt(i+block.getPositionX(),j+block.getPositionY())!=Fremtris.EMPTY && block.getArray()[i][j] !=0 )
                {
                    // An overlap while the piece is still at or above the top row ends the game.
                    if(block.getPositionY() <= 0)
                    {
                        throw new FremtrisGameOverException();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cells take the piece's colour code; out-of-range cells are skipped by setValueAt.
     */
    public void putBlockOnBoard(FremtrisBlock block,Fremtris parent)
    {
        boolean empty = true;
        int lines = 0;
        int [][] array = block.getArray();
        for(int i=0; i < block.getWidth(); i++)
        {
            for(int j=0; j < block.getHeight();j++)
            {
                if(array[i][j] !=0)
                setValueAt(i+block.getPositionX(),j+block.getPositionY(),block.getColorCode());
            }
        }
        // Without a parent the block is only drawn: no row is removed and nothing is scored.
        if(parent == null)
        return;
        // Rows are scanned top to bottom, so the row shifted into j by removeRowAt comes from
        // above and was already found not full, and it need not be checked again.
        for(int j=0; j < this.getHeight()  ; j++)
        {
            for(int k=0; k < this.getWidth(); k++)
            {
                if(getValueAt(k,j)==Fremtris.EMPTY)
                {
                    empty = false;
                    break;
                }
            }
            if(empty == true)
            {
                this.removeRowAt(j);
                Fremtris.score++;
                lines++;
                // LEVEL
                if(Fremtris.score > parent.level*150)
                {
                    parent.level++;
                    
                    if(parent.getTimer()!=null)
                    parent.getTimer().cancel();
                    parent.setTimer(new Timer());
                    parent.getTask().cancel();
                    parent.setTask(new FremtrisTask(parent));
                    parent.delay -= parent.delay/(parent.level*2);
                    if(parent.delay < 10)
                    parent.delay=1000;
                    parent.getTimer().schedule(parent.getTask(), (parent.delay/2), parent.delay);
                   
                }
            }
            empty = true;
        }
        // A bonus of lines times the level at this point, after any increase: two rows at level 1
        // give 2 + 2 = 4 points.
        if(lines > 0)
        Fremtris.score += (lines*parent.level);
    }
    /**
     * The grid background is copied first, then each occupied cell is drawn as an outline plus a
     * fill inset by one pixel.
     */
    public void updateImage()
    {
        Image back = getBackgroundImage();
        Graphics g2 = image.getGraphics();
        g2.drawImage(back,0,0,Graphics.LEFT | Graphics.TOP);
        g2.setClip(0, 0, width*block_size+1,height*block_size+1);
        for(int k=0; k < this.getWidth(); k++)
        {
            for(int j=0; j < this.getHeight(); j++)
            {
                if( !( this.getValueAt(k,j) == Fremtris.EMPTY ) )
                {
                    int color = FremtrisColor.getColorRGB(this.getValueAt(k,j));
                    g2.setColor(color);
                    g2.setGrayScale(g2.getGrayScale());
                    g2.drawRect(k*block_size,j*(block_size),block_size,block_size);
                    g2.setColor(color);
                    g2.fillRect(k*block_size+1,j*(block_size)+1,block_size-1,block_size-1);
                    if (!Fremtris.mono)
                    {
                    g2.setColor(0xFFFFFF);
                        // Start and end are the same point, so this draws a single highlight pixel
                        // in the cell's top-left corner.
                        g2.drawLine((k*block_size)+1,(j*(block_size))+1,(k*block_size)+1,(j*(block_size))+1);
                    }
                }
            }
        }
    }
}
