import java.io.DataInputStream;
import java.io.IOException;

/**
 * The items of a ListMenu in a grid, filled row by row; moving up and down steps back and forth
 * through the cells.
 */
public final class GridMenu extends ListMenu {
	public GridMenu(GameScreen host) {
		super(host);
	}

	/**
	 * After the ListMenu entry: the number of columns.
	 */
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		columns = in.readByte();
	}
}
