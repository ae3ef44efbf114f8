package cyraren;

// the helpers are com.belbeRio.readerdk.Tool.Tool
public class Tool extends com.belbeRio.readerdk.Tool.Tool {
}
