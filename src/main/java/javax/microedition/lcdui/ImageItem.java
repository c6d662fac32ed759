package javax.microedition.lcdui;

/**
 * An image in a Form; the layout constants are Item's.
 */
public class ImageItem extends Item {
	private Image image;

	public ImageItem(String label, Image img, int layout, String altText) {
		super(label);
		this.image = img;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image img) {
		this.image = img;
		_changed();
	}
}
