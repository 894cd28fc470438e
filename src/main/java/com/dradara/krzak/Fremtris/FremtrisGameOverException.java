/*
 * Checked exception; the canvas and gravity task end the game on catching it.
 */
package com.dradara.krzak.Fremtris;

public class FremtrisGameOverException extends Exception {
    private String description;

}
