/*
 * Builds the game's screens outside play. The about, high score, pause, start and game over
 * methods each draw text into a fresh off-screen image the size of this canvas, keep it in image,
 * register the Fremtris game as command listener, add its commands and make this canvas current;
 * paint then just copies that image. Text lines are stacked with a running y offset and centred on
 * a fixed x with HCENTER anchors. askNick instead shows a separate Form holding a text field and a
 * Send command.
 */
package com.dradara.krzak.Fremtris;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Fremtris Forms
 */
public class FremtrisForms extends Canvas {

    /**
     * Screen prepared by the last show method; paint draws nothing while it is null.
     */
    private Image image;

    public FremtrisForms() {
    }

    /**
     * paint does no layout of its own; it only copies the prepared image to the top-left corner.
     */
    public void paint(final Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public void showAbout(
            final Display display,
            final Fremtris mainMidlet
    ) {
        // The image matches the canvas size, so getWidth / 2 centres each line on it.
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        // i is the y position of the next line, advanced by the current font's height after each
        // line so lines stack without overlapping.
        int i = 0;
        // by
        g.setColor(0x327e);
        g.drawString("A. Developer", getWidth() / 2, i, Graphics.TOP
                | Graphics.HCENTER);
        i += g.getFont().getHeight();
        g.drawString("presents", getWidth() / 2, i, Graphics.TOP
                | Graphics.HCENTER);
        i += g.getFont().getHeight();
        // title
        g.setColor(0xcf0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        g.drawString("FREMTRIS", getWidth() / 2, i, Graphics.TOP
                | Graphics.HCENTER);
        i += g.getFont().getHeight();
        // version
        g.setColor(0x327e);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.drawString(Fremtris.version, getWidth() / 2, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        // publish
        g.drawString("donationware", getWidth() / 2, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();

        // contact
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        g.drawString("contact@games.example",
                getWidth() / 2, i, Graphics.TOP | Graphics.HCENTER);

        // The finished image replaces the previous screen only after all drawing is done.
        this.image = image;
        // Commands chosen on this screen go to the game's command handler.
        this.setCommandListener(mainMidlet);
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_OK]);

        // Making the canvas current last shows it with its image and command already in place.
        display.setCurrent(this);
    }
    
    public void showHighScore(
            final Display display, 
            final Fremtris mainMidlet) {
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();
        int i = 0;
        // left is the horizontal centre used with HCENTER anchors, not a left margin.
        int left = getWidth() / 2;
        // title
        g.setColor(0xcf0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        g.drawString("High Score", left, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        g.setColor(0x8a1698);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // get scores
        String localScores = mainMidlet.getScores(true);
        // getScores(true) may return null, in which case the line is left blank but its space is
        // still skipped below.
        if (localScores != null) {
            g.drawString(localScores, left, i, Graphics.TOP | Graphics.HCENTER);        
        }
        // Two line heights are skipped, leaving a blank line between the scores and the publishing
        // note.
        i += g.getFont().getHeight() * 2;
        g.drawString("published scores", left, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        g.drawString("you can check at", left, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        g.drawString("www.scores.example/", left, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        g.drawString("/f/html/", left, i, Graphics.TOP | Graphics.HCENTER);
        
        this.image = image;
        this.setCommandListener(mainMidlet);
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_OK]);
        // Publish is offered next to OK, so the game can handle sending a score from this screen.
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_PUBLISH]);
        display.setCurrent(this);
    }
    
    public void showPause(
            final Display display, 
            final Fremtris mainMidlet) {
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();
        // i stays 0 because only one line is drawn.
        int i = 0;
        int left = getWidth() / 2;
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        g.setColor(0x327e);
        g.drawString("Game Paused", left, i, Graphics.TOP | Graphics.HCENTER);        
        this.image = image;
        this.setCommandListener(mainMidlet);
        // Only Play is added to this screen.
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_PLAY]);
        display.setCurrent(this);
    }
    public void showStart(
            final Display display, 
            final Fremtris mainMidlet) {
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();
        int i = 0;
        int left = getWidth() / 2;
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
        g.setColor(0x327e);
        g.drawString("Press 'Play'", left, i, Graphics.TOP | Graphics.HCENTER);        
        i += g.getFont().getHeight();
        g.drawString("to start Fremtris", left, i, Graphics.TOP | Graphics.HCENTER);        
        // Two line heights leave a blank line before the smaller closing text.
        i += g.getFont().getHeight()*2;
        g.setColor(0x327e);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.drawString("Have FUN", left, i, Graphics.TOP | Graphics.HCENTER);        
        i += g.getFont().getHeight();

        this.image = image;
        this.setCommandListener(mainMidlet);
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_PLAY]);
        display.setCurrent(this);
    }
    
    /**
     * Shows game over screen and stores the score
     * 
     * @param display
     * @param mainMidlet
     * @param score
     */
    public void showGameOver(
            final Display display, 
            final Fremtris mainMidlet, 
            final int score) {
        final Image image = Image.createImage(getWidth(), getHeight());
        final Graphics g = image.getGraphics();
        int i = 0;
        // left
        int left = mainMidlet.getDisplayWidth() / 2;
        g.setColor(0xcf0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        g.drawString("Game Over", left, i, Graphics.TOP | Graphics.HCENTER);
        i += g.getFont().getHeight();
        // A score of zero or less is neither drawn nor stored; a score of 120 is drawn under the
        // title and passed to storeInScore as the text 120.
        if (score > 0) {
        g.drawString(String.valueOf(score), left, i, Graphics.TOP | Graphics.HCENTER);        
        mainMidlet.storeInScore(String.valueOf(score));
        }
        this.image = null;
        this.image = image;
        this.setCommandListener(mainMidlet);
        this.addCommand(mainMidlet.cmd[Fremtris.CMD_OK]);
        display.setCurrent(this);
    }

    /**
     * Returns the field so the caller can read the entered nick once Send is chosen. Input starts
     * empty and is capped at 6 characters.
     */
    public TextField askNick(
            final Display display, 
            final Fremtris mainMidlet) {
        // A new Form is built on each call, with Send as its only command, handled by the game.
        Form f = new Form("Set Nick");
        final TextField nickTxtField = new TextField("Nick", null, 6, TextField.ANY);
        f.addCommand(mainMidlet.cmd[Fremtris.CMD_SEND]);
        f.setCommandListener(mainMidlet);
        f.append(nickTxtField);
        display.setCurrent(f);
        // The Form itself is neither kept nor returned; only the field is.
        return nickTxtField;
    }
}
