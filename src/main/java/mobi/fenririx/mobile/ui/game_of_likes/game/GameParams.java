/*
 * Mutable holder of integer game settings, with public fields and no behaviour of its own.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

/**
 * Параметры игры.
 */
public class GameParams {

    public int minVersion;

    public int version;

    public int likesFromStart;

    public int likesFromEditor;

    public int likesFromStartOdds;

    public int timesOddsGiven;

    public int gridRefreshInterval;

}
