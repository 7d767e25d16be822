package pl.oblevia.petsniffingfree;

/**
 * Animation tables, one row per animation. A row of frames holds the frame numbers of
 * anim%d_klatka%02d.jpg in the order shown; the row of times at the same index holds how many
 * milliseconds each is shown, so the two rows of an animation are the same length. All rows are
 * the same length, so switching animation keeps the frame counter inside the new row.
 */
public class Consts {

    public static final int[][] frameAnimationFrames = {
            {1, 2, 3, 4, 5, 4, 3, 2},
            {1, 2, 3, 4, 4, 3, 2, 1},
            {1, 2, 3, 2, 1, 2, 3, 2}
    };

    public static final int[][] frameAnimationTimes = {
            {400, 150, 150, 150, 400, 150, 150, 150},
            {300, 200, 200, 500, 300, 200, 200, 500},
            {250, 250, 600, 250, 250, 250, 600, 250}
    };

}
