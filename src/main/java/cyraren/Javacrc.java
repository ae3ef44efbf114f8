package cyraren;

// the checksums are com.belbeRio.readerdk.Tool.Javacrc
public class Javacrc extends com.belbeRio.readerdk.Tool.Javacrc {
}
