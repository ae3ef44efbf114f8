package ralviNo;

/**
 * A reader call that failed: the reader did not answer, answered with an error, or no card
 * was powered.
 */
public class FtBlueReadException extends Exception {
    public FtBlueReadException(String message) {
        super(message);
    }
}
