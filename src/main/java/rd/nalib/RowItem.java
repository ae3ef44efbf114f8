package rd.nalib;

// one line of the reader list: icon and name
public class RowItem {
    private final int imageId;
    private final String title;

    public RowItem(int imageId, String title) {
        this.imageId = imageId;
        this.title = title;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }
}
