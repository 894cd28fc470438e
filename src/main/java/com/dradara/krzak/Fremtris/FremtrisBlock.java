/*
 * Holds one piece as an int[width][height] grid indexed [x][y], with each filled cell set to the
 * piece's colour code, plus its position in board cells. createBlock builds the grid from a
 * two-row bitmap, and rotate turns the grid a quarter turn in place of the old one. The drawn
 * image is built once and cached.
 */
package com.dradara.krzak.Fremtris;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FremtrisBlock
{
    private int [][] block;
    private int pos_x = 0;
    private int pos_y = 0;
    private int width = 0;
    private int height = 0;
    private int color_code = 2;
    private byte [] bitmap;
    private Image image = null;
    
    /**
     * Used only by copy, which fills every field itself.
     */
    FremtrisBlock() {}
    
    FremtrisBlock(byte [] bitmap, int color_code) { this.color_code = color_code; this.createBlock(0,0,bitmap); }
    
    /**
     * Spawn form: createBlock centres the piece at the top, so a width of 10 and a 4-wide bar give
     * x = 5-2 = 3, y = 0.
     */
    FremtrisBlock(int width, byte [] bitmap) { this.color_code = FremtrisColor.getRandomColor(); this.createBlock(-1,width/2, bitmap);}
    
    FremtrisBlock(int x, int y, byte [] bitmap) { this.color_code = FremtrisColor.getRandomColor(); this.createBlock(x,y, bitmap);}
    
    FremtrisBlock(int x, int y, byte [] bitmap, int color_code) { this.color_code = color_code; this.createBlock(x,y, bitmap);}
    
    /**
     * The cell array is shared, and rotate swaps in a new array rather than changing it, so
     * rotating one copy leaves the other's cells as they were; the image is not copied and is
     * built on demand.
     */
    public FremtrisBlock copy()
    {
        FremtrisBlock b = new FremtrisBlock();
        b.block = this.block;
        b.pos_x = this.getPositionX();
        b.pos_y = this.getPositionY();
        b.width = this.getWidth();
        b.height = this.getHeight();
        b.color_code = this.getColorCode();
        b.bitmap = this.bitmap;
        return b;
    }

    /**
     * Old cell (x,y) moves to new (y, oldWidth-1-x), and width and height trade places: the 4x1
     * bar becomes 1x4, with old (0,0) at new (0,3). The position does not change.
     */
    public void rotate()
        {
            int [][] tmp = new int [this.getHeight()] [this.getWidth()];
            int width = this.getWidth();
            for(int i = 0; i<this.getHeight();i++)
            {
                for(int j = this.getWidth()-1; j>=0; j--)
                {
                    tmp[i][this.getWidth()-1-j] = block[j][i];
                }
            }
            this.width = this.getHeight();
            this.height = width;
            this.block=null;
            this.block = tmp;
            
        }
    /**
     * The image is built on the first call and returned as it is afterwards; each cell gets a
     * black outline and a colour fill inset by one pixel.
     */
    public Image getImage(int block_height)
    {
            if(image != null) //if image not equal to null
                return image;//then return current image
            image = Image.createImage(this.getWidth()*block_height+1,this.getHeight()*block_height+1);
            Graphics g = image.getGraphics();
            g.setColor(0xFFFFFF);
            for(int i=0;i<this.getWidth();i++)
            for(int j=0;j<this.getHeight();j++)
            {
                if(getArray()[i][j] != 0)
                {
                    g.setColor(0);
                    g.drawRect(block_height*i,block_height*j,block_height,block_height);
                    g.setColor(FremtrisColor.getColorRGB(color_code));
                    g.fillRect(block_height*i+1,block_height*j+1,block_height-1,block_height-1);
                }
            }
            return image;
    }
    private void createBlock(int pos_x, int pos_y, byte bitmap[])
    {
            
        // First pass sizes the grid from the highest set bit and the highest non-empty row:
        // {0x7,0x2} gives width 3 and height 2, and {0xF,0x0} gives 4 by 1.
        for(int i = 1; i>=0;i--)
        {
            int e = bitmap.length*8;
            for(int j = 0, o=1; o<=e;o<<=1,j++)
            {
                if( j < e && (o & bitmap[i]) == o)
                {
                    if(height < i+1)
                    height = i+1;
                    if(width < j+1)
                    width=j+1;
                }
            }
        }
        block=null;
        block = new int [width][height];
        for(int i = 1; i>=0;i--)
        {
            // Second pass fills only bits 0 to 3, the ones that fit the width measured above.
            for(int j = 0, o=1; o<=8;o<<=1,j++)
            {
                if( j < 4 &&(o & bitmap[i]) == o)
                {
                    block [j][i] = color_code;
                }
            }
        }
        // pos_x == -1 means: centre the block horizontally around pos_y, at the top row
        this.pos_x = (pos_x == -1?pos_y-width/2:pos_x);
        this.pos_y = (pos_x==-1?0:pos_y);
        this.bitmap = bitmap;
    }
    public int getPositionX()
    {
        return this.pos_x;
    }
    public int getPositionY()
    {
        return this.pos_y;
    }
    public void setPosition(int x, int y)
    {
        pos_x = x;
        pos_y = y;
    }
    public int [][] getArray()
    {
        return block;
    }
    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }
    public int getColorCode()
    {
        return this.color_code;
    }
}
