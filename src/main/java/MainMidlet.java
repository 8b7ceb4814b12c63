/**
 * The MIDlet the phone starts: the game with the English strings pack.
 */
public final class MainMidlet extends GameMidlet {
	public GameScreen createGame() {
		return new GameBase(this, display, "/en.lng");
	}
}
