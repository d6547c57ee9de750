public class BowlingScreen extends GameEngine {

    public static final int[] unitTable = {
            15, 0, 160, 14, 1, 140, 11, 2, 120, 10, 3, 100, 16, 4, 80,
            17, 5, 60 };

    public BowlingScreen() {
        super((byte) 0);
    }
}
